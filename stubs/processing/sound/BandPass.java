// Stand-in for the Processing Sound library (see SoundObject): a band-pass filter that keeps its
// source, centre frequency and bandwidth and filters nothing.
package processing.sound;

import processing.core.PApplet;

public class BandPass {
  public SoundObject source;
  public float freq;
  public float bandwidth;

  public BandPass(PApplet parent){
  }

  public void process(SoundObject source, float freq, float bandwidth){
    this.source = source;
    this.freq = freq;
    this.bandwidth = bandwidth;
  }
}
