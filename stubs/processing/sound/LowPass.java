// Stand-in for the Processing Sound library (see SoundObject): a low-pass filter that keeps its
// source and cutoff frequency and filters nothing.
package processing.sound;

import processing.core.PApplet;

public class LowPass {
  public SoundObject source;
  public float freq;

  public LowPass(PApplet parent){
  }

  public void process(SoundObject source, float freq){
    this.source = source;
    this.freq = freq;
  }

  public void freq(float freq){
    this.freq = freq;
  }
}
