// Stand-in for the Processing Sound library (see SoundObject): keeps its amplitude and state, and
// plays nothing.
package processing.sound;

import processing.core.PApplet;

public class WhiteNoise extends SoundObject {
  public WhiteNoise(PApplet parent){
  }
}
