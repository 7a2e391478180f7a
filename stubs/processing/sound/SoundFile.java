// Stand-in for the Processing Sound library (see SoundObject): a sound file is opened through the
// sketch and its length read, and it counts as playing for that long after play(); no sound goes
// to a device.
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.core.PApplet;

public class SoundFile {
  private PApplet parent;
  private int lengthMillis;
  private int playUntil;

  public SoundFile(PApplet parent, String path){
    this.parent = parent;
    InputStream input = parent.createInput(path);
    if(input == null){
      throw new RuntimeException("Could not find the sound file " + path);
    }
    try(AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(input))){
      lengthMillis = (int)(1000 * audio.getFrameLength() / audio.getFormat().getFrameRate());
    }catch(Exception e){
      throw new RuntimeException("Could not read the sound file " + path, e);
    }
  }

  public void play(){
    playUntil = parent.millis() + lengthMillis;
  }

  public boolean isPlaying(){
    return parent.millis() < playUntil;
  }
}
