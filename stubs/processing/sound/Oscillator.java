// Stand-in for the Processing Sound library (see SoundObject): an oscillator keeps its frequency
// and plays nothing.
package processing.sound;

public class Oscillator extends SoundObject {
  public float freq;

  public void freq(float freq){
    this.freq = freq;
  }
}
