// Stand-in for the Processing Sound library, which no registry here serves and which drives an
// audio device these machines lack. Each sound object keeps what it is told (amplitude, playing or
// stopped) so the sketch's own sound logic can be seen at work; nothing goes to a device.
package processing.sound;

public class SoundObject {
  public float amp;
  public boolean playing;

  public void play(){
    playing = true;
  }

  public void play(float amp){
    this.amp = amp;
    play();
  }

  public void amp(float amp){
    this.amp = amp;
  }

  public void stop(){
    playing = false;
  }
}
