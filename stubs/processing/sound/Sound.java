// Stand-in for the Processing Sound library (see SoundObject): the library's global settings keep
// the volume they are given; there is no audio device.
package processing.sound;

import processing.core.PApplet;

public class Sound {
  public float volume;

  public Sound(PApplet parent){
  }

  public void volume(float volume){
    this.volume = volume;
  }
}
