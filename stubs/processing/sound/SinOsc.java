// Stand-in for the Processing Sound library (see SoundObject): keeps its frequency, amplitude and
// state, and plays nothing.
package processing.sound;

import processing.core.PApplet;

public class SinOsc extends Oscillator {
  public SinOsc(PApplet parent){
  }
}
