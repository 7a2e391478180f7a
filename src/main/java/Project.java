/*
 * A Processing sketch for an instrument-flight game. The player types a difficulty level in a
 * menu, and the level becomes the number of random legs to fly. reset() builds a 10000×10000 metre
 * terrain grid with one flat runway and places the plane at the far end of the chain of legs. The
 * legs are listed with reversed headings so that flying them leads back toward the runway. Each
 * draw() frame in "playing" mode advances the plane by one 1/60 s physics step, checks for a win
 * or a crash, and redraws the HUD. Vectors are float arrays, either polar ([magnitude, angle] or
 * [magnitude, azimuth, elevation]) or Cartesian, and are converted with toPolar/toCartesian. The
 * mode string, plane, world and sound objects are shared by every handler.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.sound.BandPass;
import processing.sound.LowPass;
import processing.sound.SawOsc;
import processing.sound.SinOsc;
import processing.sound.Sound;
import processing.sound.SoundFile;
import processing.sound.WhiteNoise;

public class Project extends PApplet {

// BASIC VARIABLES
PlaneSound planeSound;
/**
 * Finite-state value that draw, keyPressed, keyReleased and mouseMoved branch on: "menu",
 * "playing", "won" or "crashed". Any other value makes draw print an error.
 */
String mode = "menu";
Plane plane;
World world;
SoundFile pullupVoice;
SawOsc pullup;
/**
 * Runway anchor used on both axes: World flattens a strip around (startPos, startPos), the
 * instruction chain starts at (startPos-1000, startPos), and cheat() teleports next to it.
 */
int startPos = 4000;
/**
 * Truncated to 0..99 and added to the amplitude of the coarse noise layer in generateLand, so a
 * larger value raises more of the map above sea level.
 */
int mapHeight = (int)random(0,100);
String guiText = "DIFFICULTY LEVEL: ";
String inputText = "1";
/**
 * Built once in reset() and drawn every frame by drawInstruction.
 */
String formattedInstructions = "";

/**
 * Starts a flight with instructionNum legs. The order matters: the noise seed and mapHeight must
 * change before new World(), because its constructor samples generateLand for every cell. world
 * must exist before getTerrain and getRunwayHeight are used below. mode switches to "playing"
 * last, so draw only simulates once the plane, world and sounds all exist.
 */
public void reset(int instructionNum){
  clear();
  background(0);
  frameRate(60f);
  // A new seed each reset gives a new map, and it also changes the out-of-bounds terrain, which
  // reads the same noise field.
  noiseSeed((long)random(0, 100000));
  mapHeight = (int)random(0,100);
  
  textAlign(LEFT);
  text("ENGINE START NO. 1...",width*0.5f,height*0.5f);
  
  world = new World();
  
  planeSound = new PlaneSound(this);
  
  // Alarm tone used by drawBlink, a 240 Hz saw through an 800 Hz low-pass. It is only configured
  // here; drawBlink plays and stops it.
  pullup = new SawOsc(this);
  pullup.freq(240);
  pullup.amp(0.2f);
  
  LowPass alarmLowPass = new LowPass(this);
  alarmLowPass.process(pullup, 800);
  
  // Index 0 of the result is the absolute Cartesian end point of the chain; the rest are the polar
  // legs.
  ArrayList<float[]> rawInstructions = generateInstructions(startPos-1000,startPos,instructionNum);
  float[] airPos = rawInstructions.get(0);
  // Removing the end point leaves only the legs to format.
  rawInstructions.remove(0);
  // The plane spawns 300 m above the terrain at the chain's end, at 40 m/s. getTerrain takes (y,
  // x), so airPos[1] comes first.
  plane = new Plane(airPos[0], airPos[1], getTerrain((int)airPos[1],(int)airPos[0]) + 300, 40);
  

  formattedInstructions = instructionsToStringReverse(rawInstructions);
  // 3.28084 converts metres to feet, so a 100 m runway reads as ALTITUDE 328.
  formattedInstructions += "FINAL APPROACH RUNWAY 0 \n" + "ALTITUDE " + (int)(world.getRunwayHeight() * 3.28084f) + " AMSL";
  guiText = "";
  inputText = "";
  mode = "playing";
}

/**
 * The font and the voice sample are loaded once here and survive resets, unlike the oscillators,
 * which reset() recreates.
 */
public void setup(){
  background(0);
  PFont font = loadFont("Courant-Bold-20.vlw");
  pullupVoice = new SoundFile(this, "pullup.wav");
 
  textFont(font,20);
  fill(0,200,0);
  textAlign(CENTER);
  mode = "menu";
}

/**
 * Produces one line per leg in generation order. Each leg keeps its distance, but its heading is
 * turned around by singleInstructionToStringReverse.
 */
public String instructionsToStringReverse(ArrayList<float[]> vectors){
  StringBuilder sb = new StringBuilder();
  for(float[] vector : vectors){
    toCartesian(vector);
    sb.append(singleInstructionToStringReverse(vector) +"\n");
  }
  return sb.toString();
}

public String singleInstructionToStringReverse(float[] vector){
  // Divides by 1857 m to give nautical miles and adds π to point the heading back along the leg.
  // simplify wraps it into [0, 2π]. Example: leg [1857, 0] gives "1.0NM, HEADING: 180".
  return roundToDP(vector[0]/1857, 2) + "NM, HEADING: " + (int)(degrees(simplify(vector[1] + PI)));
}

/**
 * Each leg is a random offset of up to ±2000 m on each axis, stored in polar form. endX/endY keep
 * the Cartesian running sum. Example: start (3000, 4000) with legs (+500, -200) and (-100, +300)
 * puts (3400, 4100) at index 0. With count 0, the list holds only the start point.
 */
public ArrayList<float[]> generateInstructions(float startX, float startY, int count){
  ArrayList<float[]> vectors = new ArrayList<float[]>();
  float endX = startX;
  float endY = startY;
  for(int i = 0;i<count;i++){
    float diffX  = random(-2000,2000);
    float diffY  = random(-2000,2000);
    float[] vector = {diffX,diffY};
    vectors.add(toPolar(vector));
    endX += diffX;
    endY += diffY;
  }
  
  vectors.add(0,new float[]{endX,endY});
  
  return vectors;
  
}

/**
 * Bounds 0..9999 match the World arrays. Outside them the result is -1, which crash() and won()
 * treat as not runway. Inside, 0 is ordinary ground, 1 is runway and 10 is the runway's centre
 * row.
 */
public int getEnvironment(float y, float x){
  boolean inBounds = y >= 0 && y < 10000 && x >= 0 && x < 10000;
  if(inBounds){
    return world.getEnvironment((int)y, (int)x);
  }else{
    return -1;
  }
}

/**
 * Scales, rounds and scales back. Example: 1.2345 with DP 2 gives round(123.45) = 123, then 1.23,
 * returned as "1.23".
 */
public String roundToDP(float num, int DP){
  num = round(num*pow(10,DP));
  num /= pow(10,DP);
  return str(num);
}

/**
 * Layered noise. The base layer has amplitude 175+mapHeight at scale 800, shifted down by 70 so
 * that low areas go negative, which is sea. Each further layer is added only once the running
 * height passes 0, 100 or 210, so only higher ground gets extra relief. Example: mapHeight 25 and
 * base noise 0.5 give 200·0.5−70 = 30 > 0, so up to 120 more is added.
 */
public float generateLand(float x, float y){
  float land = 0;
  float sealandC = 800;
  float landC = 200;
  
  land += (175+mapHeight)*noise(x/sealandC,y/sealandC) - 70;
  if(land > 0){
    land += 120*noise(x/landC,y/landC);
  }
  
  if(land > 100){
    land += 120*noise(x/(2*landC),y/(2*landC));
  }
  
  if(land > 210){
    land += 200*noise(x/100,y/100);
  }
  
  return land;
}

/**
 * Outside the grid, Processing noise in [0, 1) is returned directly, so the terrain there stays
 * below 1 m.
 */
public float generateLandOutOfBounds(float x, float y){
  float c = 400;
  x/=c;
  y/=c;
  float trueHeight = noise(x,y);
  if(trueHeight>0){
    return trueHeight;
  }else{
    return 0;
  }

}

/**
 * Takes (y, x). In-bounds heights at or below zero (sea) are clamped to 0, so water behaves as a
 * surface at 0 m. Float coordinates are truncated by parseInt before indexing.
 */
public float getTerrain(float y, float x){
    if(y >= 0 && y < 10000 && x >= 0 && x < 10000){
      float trueTerrain = world.getTerrain(parseInt(y), parseInt(x));
      if(trueTerrain > 0) return trueTerrain;
      return 0;
    }else{
      return generateLandOutOfBounds(x,y);
    }
}

/**
 * Only "playing" advances the simulation. integrate runs before won/crash so that both check the
 * new position. drawHUD still runs in the frame where the game ends, after shutSounds has nulled
 * pullup, which is why drawBlink checks pullup for null.
 */
public void draw(){
  background(0);
  if(mode.equals("playing")){
    planeSound.update();
    background(0);
    plane.integrate();
    if(plane.won()){
      winGame();
    }
    if(plane.crash()){
      crashGame();
    }
    drawHUD();
  }else if(mode.equals("won")){
    textAlign(CENTER);
    fill(0,200,0);
    stroke(0,200,0);
    text("YOU HAVE WON THE GAME \n PRESS ENTER TO CONTINUE", width*0.5f, height *0.5f);
  }else if(mode.equals("crashed")){
    textAlign(CENTER);
    fill(0,200,0);
    stroke(0,200,0);
    text("YOU HAVE CRASHED \n PRESS ENTER TO CONTINUE", width*0.5f, height *0.5f);
  }else if(mode.equals("menu")){
    fill(0,200,0);
    textAlign(LEFT);
    // The title block is built line by line and drawn in a single text call joined with newlines.
    ArrayList<String> lines = new ArrayList<String>();
    lines.add("||| |||||| |||||||    ||||||||| ||| ||||||||||");
    lines.add("||| |||    |||   |||  |||       ||| ||| || |||");
    lines.add("||| |||||| ||||||||   ||||||||| ||| ||| || |||");
    lines.add("||| |||    ||| |||          ||| ||| ||| || |||");
    lines.add("||| |||    |||   |||  ||||||||| ||| ||| || |||");
    lines.add("");
    lines.add("______________________________________________");
    lines.add("");
    lines.add("      INSTRUMENT FLIGHT RULES SIMULATOR       ");
    StringBuilder sb = new StringBuilder();
    for(String line : lines){
      sb.append(line + "\n");
    }
    text(sb.toString(), width*0.35f, height*0.25f);
    
    textAlign(CENTER);
    // Shows the prompt followed by the digits typed so far.
    text(guiText+inputText,width*0.5f,height*0.5f);
    
    
    fill(255,0,0);
    text("PRESS ENTER TO BEGIN",width*0.5f,height*0.6f);
    
    fill(255,255,255);
    text("SOUND FROM TTSMP3.COM",width*0.5f,height*0.7f);
    fill(0,200,0);
  }else{
    println("ERROR IN FSM");
  }
}

/**
 * Maps the cursor to [-1, 1] around the screen centre. Example: mouseX 1440 on a 1920-wide screen
 * gives (1440−960)/960 = 0.5 aileron. Moving the mouse down gives positive elevator. Input is
 * ignored under autopilot so that the autopilot's decay of the controls is not overwritten.
 */
public void mouseMoved(){
  if(mode.equals("playing")){
    if(!plane.getAutopilot()){
      plane.aileron((mouseX - width*0.5f)/(width*0.5f));
      plane.elevator((mouseY - height*0.5f)/(height*0.5f));
    }
  }
}


/**
 * Stops every engine oscillator and the alarm and drops the references. It needs both to be
 * non-null, which holds after reset() and until the first call.
 */
public void shutSounds(){
  planeSound.stopAll();
  planeSound = null;
  pullup.stop();
  pullup = null;
}

public void crashGame(){
  shutSounds();
  mode = "crashed";
}

public void winGame(){
  shutSounds();
  mode = "won";
}

/**
 * TAB path back to the menu mid-flight. The sounds are stopped first because reset() will create
 * new ones.
 */
public void stopPlaying(){
  shutSounds();
  mode = "menu";
  resetGUIText();
}

public void resetGUIText(){
  guiText = "DIFFICULTY LEVEL: ";
}

/**
 * In flight, 'p'/'o' step the throttle, 'a' toggles autopilot, 'g' toggles gear, and 'l' holds the
 * airbrakes until keyReleased. In the menu, digits build the level text. On the won or crashed
 * screens, only Enter does anything.
 */
public void keyPressed(){
  if(mode.equals("playing")){
    if(key == 'p'){
      plane.increaseThrottle();
    }else if(key == 'o'){
      plane.decreaseThrottle();
    }else if(key == 'a'){
      plane.toggleAutopilot();
    }else if(key == 'g'){
      plane.toggleGear();
    }else if(key == 'l'){
      plane.setAirBrakes(true);
    }else if(key == TAB){
      stopPlaying();
    }else if(key == 'c'){
      plane.cheat(startPos);
    }
  }else if(mode.equals("menu")){
    if(key == BACKSPACE){
      if(inputText.length() > 0){
        inputText = inputText.substring(0, inputText.length()-1);
      }
    }else if(key == ENTER || key == RETURN){
      String illegalText = "ILLEGAL LEVEL. CHOOSE A LEVEL BETWEEN 0 and 10. \n DIFFICULTY LEVEL: ";
      try{
        int level = Integer.parseInt(inputText);
        resetGUIText();
        inputText = "1";
        redraw();
        
        if(level > 0 && level <= 10){
          reset(level);
        }else{
          guiText = illegalText;
        }
      }catch (NumberFormatException e) {
        resetGUIText();
        inputText = "1";
        redraw();
        guiText = illegalText;
      }
    }else if(key == '0'||key == '1'||key == '2'||key == '3'||key == '4'||key == '5'||key == '6'||key == '7'||key == '8'||key == '9'){
      inputText += key;
    }
  }else{
    // The sounds were already stopped by winGame or crashGame, so returning to the menu only
    // resets the prompt.
    if(key == ENTER || key == RETURN){
      mode = "menu";
      resetGUIText();
    }
  }
}

/**
 * Releasing 'l' ends the airbrakes, so they are only active while the key is held.
 */
public void keyReleased(){
  if(mode.equals("playing")){
    if(key == 'l'){
      plane.setAirBrakes(false);
    }
  }
}

/**
 * Wraps an angle into [0, 2π]. Example: −π/2 becomes 3π/2, and 7 becomes 7−2π ≈ 0.717. Exactly 2π
 * is returned unchanged, because the loop condition is strict.
 */
public static float simplify(float angle){
  if(angle >= 2*PI){
    while(angle > 2*PI){angle -= 2*PI;}
    return angle;
  }else if(angle < 0){
    while(angle < 0){angle += 2*PI;}
    return angle;
  }else{
    return angle;
  }
}

/**
 * atan2 returns (−π, π]; wrapping maps it to [0, 2π]. Example: atan2(−1, 0) = −π/2 becomes 3π/2.
 */
public static float atanS(float y, float x){
  return simplify(atan2(y,x));
}

/**
 * Drawing order matters. drawHorizon's black cuts cover everything outside the central window, so
 * it goes first. The *Behind tapes then scroll and mask their own overflow with black boxes, and
 * drawStatic and the readouts draw on top. Each routine undoes its own translate/rotate instead of
 * pushing the matrix, so every routine must restore the transform exactly.
 */
public void drawHUD(){
  fill(0,200,0);
  stroke(0,200,0);
  drawHorizon();
  drawHeading();
  drawRoll();
  drawSpeedBehind();
  drawAMSLBehind();
  drawHAGLBehind();
  drawStatic();
  drawMap();
  drawSpeed();
  drawAMSL();
  drawHAGL();
  drawCurrent();
  drawBlink();
  drawInstruction();
  drawKey();
}

/**
 * Placed at y = 350, just below the 300-pixel map.
 */
public void drawInstruction(){
    textAlign(LEFT);
    text(formattedInstructions,10,350);
}

/**
 * Legend of 60 bands, one per 10 m of height from 0 to 590 m, each 5 px tall and stacked upward
 * from y = 300. It uses the same colour rule as drawMap: 0 is sea blue, up to 300 m is a
 * brown-to-orange ramp, and above that is a grey ramp.
 */
public void drawKey(){
  noStroke();
  textAlign(LEFT);
  for(int i = 0;i<60;i++){
    int terrainHeight = i*10;
    if(terrainHeight == 0){
      fill(7,113,166);
    }else if(terrainHeight > 0){
        if(terrainHeight > 300){
          float c = 100+(155*terrainHeight)/600f;
          fill(c,c,c);
        }else{
          float red = (terrainHeight / 300f)*230;
          fill(red, 110, 0);
        }
    }
    rect(320,300-i*5,10,5);
  }
  fill(0,200,0);stroke(0,200,0);
  text("2000ft", 335, 20); 
  text("1000ft", 335, 160);
  text("0ft", 335, 300);
  textAlign(CENTER);
}


/**
 * Speed tape. Labels are 10 knots apart at GAP = height/20 (54 px at 1080). Shifting down by
 * speed·GAP/10 moves the current speed to the centre line. It draws labels 0..290 kn and a tick
 * every 2 knots, long every 10. After undoing the shift, black boxes hide the tape above 25% and
 * below 75% of height and fill the readout pointer.
 */
public void drawSpeedBehind(){
  float GAP = height/20f;
  float speedInKnots = plane.getSpeed() * 1.94384f;
  translate(0, speedInKnots*GAP / 10);
  for(int i = 0;i<30;i++){
    text(i*10, width*0.25f - 60,height*0.5f+6 - i*GAP);
  }
  for(int i = 0;i<150;i++){
    if(i%5 == 0){ 
      line(width*0.25f-8, height*0.5f-i*GAP/5, width*0.25f, height*0.5f-i*GAP/5);
    }else{
      line(width*0.25f-5, height*0.5f-i*GAP/5, width*0.25f, height*0.5f-i*GAP/5);
    }
  }
  
  translate(0, -speedInKnots*GAP / 10);
  
  fill(0,0,0);
  noStroke();
  
  rect(width*0.25f-height*0.06f,0,height*0.07f,height*0.25f+1);
  rect(width*0.25f-height*0.06f,height*0.75f-1,height*0.07f,height*0.25f+1);
  
  int offset = 8;
  //text
  beginShape();
  vertex(width*0.25f -60 - offset,height*0.5f-15);
  vertex(width*0.25f -offset, height*0.5f-15); 
  vertex(width*0.25f -offset, height*0.5f-5);
  vertex(width*0.25f , height*0.5f);
  vertex(width*0.25f -offset, height*0.5f+5);
  vertex(width*0.25f -offset, height*0.5f+15);
  vertex(width*0.25f -60 - offset, height*0.5f+15);
  endShape(CLOSE);
  stroke(0,200,0);
  fill(0,200,0);
}

/**
 * Nine ticks 5° apart, from 70° to 110°, on a radius of 0.4·height, drawn in a frame rotated by
 * −(roll+π). A tick is shown only while roll−j stays within 69..111°. With wings level (roll 0),
 * roll+π−j spans 110..70, so every tick passes. The middle one (i = 4) is drawn as a triangle
 * marker.
 */
public void drawRoll(){
  noFill();
  float r = height * 0.4f;
  float lineLength = 5;
  float roll = plane.getRoll() + PI;
  
  translate(width * 0.5f, height * 0.5f);
  rotate(-roll);
  for(int i = 0;i<9;i++){
    float j = radians(-20+5*i + 90);
    float trueAngle = degrees(roll - j);
    if(!(trueAngle < 69 || trueAngle > 111)){
      if(i != 4){
        line(r*cos(j), r*sin(j), (r + lineLength)*cos(j), (r + lineLength)*sin(j));
      }else{
        triangle(-5, 10 + height*0.4f, 5, 10 + height*0.4f, 0, height * 0.4f);
      }
    }
  }
  rotate(roll);
  translate(-width * 0.5f, -height * 0.5f);
  fill(0,200,0);
}

/**
 * Heading-up terrain map: a 100×100 grid of 3-pixel cells sampled 20 m apart, covering ±1000 m.
 * Each cell's offset is the polar sum of a sideways vector (heading−π/2) and a forward vector
 * (heading), converted to Cartesian. The screen position uses −x and −y, so points ahead appear
 * toward the top. Runway cells are dark grey and the centre row is white.
 */
public void drawMap(){
  float[] location = plane.getLocation();
  float heading = radians(plane.getHeading());
  int planeX = parseInt(location[0]);
  int planeY = parseInt(location[1]);
  int scale = 20;
  
  // noFill is still in effect from drawStatic, so this square is drawn as a green outline frame
  // around the map.
  rect(3,3,300,300);
  noStroke();
  for(int y = -50;y<50;y++){
    for(int x = -50;x<50;x++){
      float[] side = {x*scale, heading - HALF_PI};
      float[] front = {y*scale, heading};
      float[] additionVector = toCartesian(addVector(side, front));
      int headX = parseInt(planeX + additionVector[0]);
      int headY = parseInt(planeY + additionVector[1]);
      float terrainHeight = getTerrain(headY,headX);
      if(getEnvironment(headY,headX) == 1){
        fill(50,50,50);
      }else if(getEnvironment(headY,headX) == 10){
        fill(255,255,255);
      }else if(terrainHeight > 0){
        if(terrainHeight > 300){
          float c = 100+(155*terrainHeight)/600;
          fill(c,c,c);
        }else{
          float red = (terrainHeight / 300f)*230;
          fill(red, 110, 0);
        }
      }else{
        fill(7,113,166);
      }
        rect(3*(-x+50),3*(-y+50),3,3);
    }
  }
  
  noStroke();
  fill(0,200,0);
  int mapX = 150;
  int mapY = 150;
  int CS = 5;
  beginShape();
  vertex(mapX, mapY);
  vertex(mapX + CS, mapY + 2 * CS);
  vertex(mapX, mapY + CS);
  vertex(mapX - CS, mapY + 2 * CS);
  endShape(CLOSE);
  stroke(0,200,0);
  
}

/**
 * Height above ground in feet. The pull-up alert fires with gear up, below 100 ft and a negative
 * pitch. In the first 750 ms of each 1.5 s cycle, the red text shows and the tone plays. In the
 * second half, the tone stops and the voice sample starts if it is not already playing.
 */
public void drawBlink(){
  float[] location = plane.getLocation();
  float HAGL = (location[2] - getTerrain(parseInt(location[1]),parseInt(location[0]))) * 3.281f;
  boolean PULLUP = plane.getGear()==false && HAGL < 100 && plane.getRotation()[2] < 0;
  float speed =  plane.getSpeed();
  boolean STALL = false;
  
  if(millis() % 1500 < 750){
    if(PULLUP){
      fill(200,0,0);
      textAlign(CENTER);
      text("PULL UP " + parseInt(HAGL), width*0.5f, height*0.535f);
      textAlign(LEFT);
      fill(0,200,0);
    }
    if(STALL){
      fill(200,0,0);
      textAlign(CENTER);
      text("STALL", width*0.5f, height*0.5535f);
      textAlign(LEFT);
      fill(0,200,0);
    }
    if(PULLUP || STALL){
      if(pullup != null){
        pullup.play();
      }
    }
  }else{
    if(pullup != null){
      pullup.stop();
    }
    if(PULLUP || STALL){
      if(pullupVoice.isPlaying() == false){
        pullupVoice.play();
      }
    }
  }
}

/**
 * Heading tape with one label per degree, GAP = width/36 px apart. The heading is first normalised
 * to (−180, 180]. The shift puts label index 360+heading at the screen centre. Labels run 0..359
 * twice so that negative headings land on the first copy: heading −30 centres index 330, labelled
 * "330". Ticks come every half degree, long on whole degrees, and black boxes mask the tape
 * outside 42.5%..57.5% of the width.
 */
private void drawHeading(){
  textAlign(CENTER);
  float GAP = width /36f;
  float heading = plane.getHeading();
  while(heading > 180){
    heading += -360;
  }
  while(heading < -180){
    heading += 360;
  }
  translate(-342 * GAP - (heading)*GAP, 0);
  for(int i = 0;i<720;i++){
    int hdg = i % 360;
    text(hdg, i * GAP, height*0.18f);
  }
  float lineBottom = 0.2f*height;
  for(int i = 0;i<1440;i++){
    if(i%2 == 0){
      line(i * GAP/2, lineBottom - (
      height*0.01f), i * GAP/2, lineBottom);
    }else{
      line(i * GAP/2, lineBottom - (height*0.005f), i * GAP/2, lineBottom);
    }
  }
  translate(342 * GAP + (heading)*GAP, 0);
  
  fill(0,0,0);
  noStroke();
  rect(0,lineBottom-height*0.04f,width*0.425f,height*0.05f);
  rect(width*0.575f,lineBottom-height*0.04f,width*0.425f,height*0.05f);
  fill(0,200,0);
  stroke(0,200,0);
  textAlign(LEFT);
}

/**
 * Throttle is shown as a percentage: 0.37 becomes "T: 37". The three status lines are stacked at
 * 78.5%, 80% and 82.5% of the height.
 */
private void drawCurrent(){
  String throttleString = "T: " + parseInt(plane.getThrottle()*100);
  text(throttleString,width*0.1f,height*0.8f);
  
  if(plane.getAirBrakes()){
    textAlign(CENTER);
    text("AIRBRAKES ENGAGED", width*0.5f,height*0.785f);
    textAlign(LEFT);
  }
  
  if(plane.getAutopilot()){
    textAlign(CENTER);
    text("AUTOPILOT ENGAGED", width*0.5f,height*0.8f);
    textAlign(LEFT);
  }
  
  if(plane.getGear()){
    textAlign(CENTER);
    text("LANDING GEAR EXTENDED", width*0.5f,height*0.825f);
    textAlign(LEFT);
  }
}

private void drawPitch(){
  text(degrees(simplify(plane.getPitch())), width*0.5f, height*0.5f - 10);
}

/**
 * Pitch ladder. Pitch is read in [0, 360] degrees and made signed. Beyond ±85° a logistic curve
 * over 85..95° adds up to a half turn to the displayed roll, and pitch past ±90 is mirrored, so
 * going over the top flips the ladder smoothly. Example: pitch 90 gives t = 0.5, so roll gains
 * π/2. Pitch 95 adds about 0.996π.
 */
private void drawHorizon(){
  float pitch = degrees(simplify(plane.getPitch()));
  float roll = (simplify(plane.getRoll()));
  if(pitch > 85 && pitch < 180){
  
    float t=(pitch-85)/10;
    if(t>1){
      t=1;
    }
    t= 1/(1+pow(2.781f,-11*(t-0.5f)));
    roll+=t*PI;
    
    if(pitch>90){
      pitch=180-pitch;
    }
  }else if(pitch>180){
    pitch-=360;
  }
  
  if(pitch<-85){
    
    float t=(-pitch-85)/10;
    if(t>1){
      t=1;
    }
    t= 1/(1+pow(2.781f,-11*(t-0.5f)));
    roll+=t*PI;
    
    if(pitch<-90){
      pitch=-180-pitch;
    }
  }
  
  float largeWidth = width*0.15f;
  float medWidth = width * 0.08f;
  float smallWidth = width * 0.03f;
  
  translate(width*0.5f, height * 0.5f);
  rotate(-roll);
  // A 45° pitch shifts the ladder by half the screen height, so rungs 10° apart sit height·0.5/4.5
  // apart, matching the spacing used below.
  translate(0,height*0.5f*(pitch/45));
  line(-largeWidth,0,largeWidth,0);
  for(int i = -8;i<9;i++){
    if(i==0){
      continue;
    }
    float j = i*(height * 0.5f/4.5f);
    line(-medWidth,-j,medWidth,-j);
    textAlign(RIGHT);
    text(i*10,-medWidth-20,-j+5);
    textAlign(LEFT);
    text(i*10,medWidth+20,-j+5);
  }
  
  // Short rungs sit half a step between the labelled rungs, at the 5° marks.
  for(int i = -8;i<8;i++){
    float j = i*(height * 0.5f/4.5f) - (height * 0.5f/4.5f)/2;
    
    line(-smallWidth,-j,smallWidth,-j);
  }
  
  translate(0,-(height*0.5f*(pitch/45)));
  rotate(roll);
  translate(-width*0.5f, -(height * 0.5f));
  
  //cuts
  fill(0,0,0);
  noStroke();
  // The black cuts leave only the central 50%×50% window visible. This also hides any later
  // drawing in that area unless it is drawn on top.
  rect(0,0,width,height*0.25f);
  rect(0,height*0.75f,width,height*0.25f);
  rect(0,0,width*0.25f,height);
  rect(width*0.75f,0,width*0.25f,height);
  stroke(0,200,0);
  fill(0,200,0);
  
}


/**
 * Knots are shown large and m/s in parentheses: 50 m/s reads as 97 (50).
 */
private void drawSpeed(){
  text("("+ parseInt(plane.getSpeed())+")", width*0.25f, height*0.5f+6);
  int speedInKnots = (int)(plane.getSpeed() * 1.94384f);
  text(speedInKnots, width*0.25f -60, height*0.5f +6);
}

/**
 * Feet first, then metres in parentheses.
 */
private void drawAMSL(){
  text((int)(plane.getAltitude() * 3.281f), width*0.75f +13,height*0.5f +6);
  text("("+(int)plane.getAltitude()+")", width*0.75f +13 +60,height*0.5f +6);
}

/**
 * Over sea the terrain is clamped to 0, so this equals the altitude there.
 */
private void drawHAGL(){
  float[] location = plane.getLocation();
  float HAGL = (location[2] - getTerrain(parseInt(location[1]),parseInt(location[0]))) ;
  text((int)(HAGL * 3.281f), width*0.85f +10, height*0.5f +6);
  text("("+(int)HAGL+")", width*0.85f +10+60,height*0.5f +6);
}

/**
 * Altitude tape labelled every 100 ft at GAP spacing. The hundreds base is drawn at the centre,
 * and the whole tape is shifted by the remainder. Example: 1234 ft places the 1200 label 0.34·GAP
 * below the centre line. Labels below 0 are skipped, and ticks come every 20 ft.
 */
public void drawAMSLBehind(){
  float GAP = height/20f;
  float AMSL = plane.getAltitude() * 3.281f;
  translate(0, (AMSL%100)*GAP/100);
  
  //text
  int nT = parseInt(0.5f*height/GAP);
  for(int i = -nT;i<nT;i++){
    int AMSLText = (parseInt(AMSL/100)*100) + i*100;
    if(AMSLText >= 0){
      text(AMSLText, width*0.75f +13,height*0.5f +6 - i*GAP);
    }
  }
  
  //lines
  int n = parseInt(0.5f*height/(GAP/5));
  for(int i = -n;i<n;i++){
    if(i%5 == 0){ 
      line(width*0.75f, height*0.5f-i*GAP/5, width*0.75f+8, height*0.5f-i*GAP/5);
    }else{
      line(width*0.75f, height*0.5f-i*GAP/5, width*0.75f+5, height*0.5f-i*GAP/5);
    }
  }
  
  translate(0, -(AMSL%100)*GAP/100);
  fill(0,0,0);
  noStroke();
  rect(width*0.75f-1,0,height*0.07f,height*0.25f+1);
  rect(width*0.75f-1,height*0.75f-1,height*0.07f,height*0.25f+1);
  

  int offset = 8;
  //text
  beginShape();
  vertex(width*0.75f +60 + offset,height*0.5f-15);
  vertex(width*0.75f +offset, height*0.5f-15); 
  vertex(width*0.75f +offset, height*0.5f-5);
  vertex(width*0.75f , height*0.5f);
  vertex(width*0.75f +offset, height*0.5f+5);
  vertex(width*0.75f +offset, height*0.5f+15);
  vertex(width*0.75f +60 + offset, height*0.5f+15);
  endShape(CLOSE);
  stroke(0,200,0);
  fill(0,200,0);
}

/**
 * Same scheme as the altitude tape, but the value is first truncated to whole feet, and the masks
 * start at 30%/70% so this tape is shorter.
 */
public void drawHAGLBehind(){
  float[] location = plane.getLocation();
  float HAGL = parseInt((location[2] - getTerrain(parseInt(location[1]),parseInt(location[0]))) * 3.281f);
  
  float GAP = height/20f;
  translate(0, (HAGL%100)*GAP/100);
  int nT = parseInt(0.5f*height/GAP);
  for(int i = -nT;i<nT;i++){
    int HAGLText = (parseInt(HAGL/100)*100) + i*100;
    if(HAGLText >= 0){
      text(HAGLText, width*0.85f +10,height*0.5f +6 - i*GAP);
    }
  }
  
  int n = parseInt(0.5f*height/(GAP/5));
  for(int i = -n;i<n;i++){
    if(i%5 == 0){ 
      line(width*0.85f, height*0.5f-i*GAP/5, width*0.85f+8, height*0.5f-i*GAP/5);
    }else{
      line(width*0.85f, height*0.5f-i*GAP/5, width*0.85f+5, height*0.5f-i*GAP/5);
    }
  }
  
  translate(0, -(HAGL%100)*GAP/100);
  fill(0,0,0);
  noStroke();
  rect(width*0.85f-1,0,height*0.07f,height*0.3f+1);
  rect(width*0.85f-1,height*0.7f-1,height*0.07f,height*0.3f+1);
  
  int smallOffset = 6;
  //text
  beginShape();
  vertex(width*0.85f +60 + smallOffset,height*0.5f-12);
  vertex(width*0.85f +smallOffset, height*0.5f-12); 
  vertex(width*0.85f +smallOffset, height*0.5f-4);
  vertex(width*0.85f , height*0.5f);
  vertex(width*0.85f +smallOffset, height*0.5f+4);
  vertex(width*0.85f +smallOffset, height*0.5f+12);
  vertex(width*0.85f +60 + smallOffset, height*0.5f+12);
  endShape(CLOSE);
  stroke(0,200,0);
  fill(0,200,0);
}

/**
 * Draws the fixed frames, labels, the aircraft symbol at the centre, outlines of the three readout
 * pointers and two heading chevrons. noFill, set for the aircraft symbol, is not reset at the end,
 * so later shapes in drawHUD are outlines until a fill call.
 */
private void drawStatic(){
  textAlign(RIGHT);
  int textOffset = 18;
  text("SPD", width*0.25f, height*0.75f + textOffset);
  line(width*0.25f,height*0.25f,width*0.25f,height*0.75f);
  line(width*0.25f-height*0.05f,height*0.25f,width*0.25f,height*0.25f);
  line(width*0.25f-height*0.05f,height*0.75f,width*0.25f,height*0.75f);
  
  textAlign(LEFT);
  text("AMSL", width*0.75f, height*0.75f + textOffset);
  line(width*0.75f,height*0.25f,width*0.75f,height*0.75f);
  line(width*0.75f+height*0.05f,height*0.25f,width*0.75f,height*0.25f);
  line(width*0.75f+height*0.05f,height*0.75f,width*0.75f,height*0.75f);
  
  
  textAlign(LEFT);
  text("HAGL", width*0.85f, height*0.7f +textOffset);
  line(width*0.85f,height*0.3f,width*0.85f,height*0.7f);
  line(width*0.85f+height*0.05f,height*0.3f,width*0.85f,height*0.3f);
  line(width*0.85f+height*0.05f,height*0.7f,width*0.85f,height*0.7f);
  
  noFill();
  float targetSize = 8;
  float lineLength = 30;
  beginShape();
  vertex(width*0.5f-targetSize-lineLength, height*0.5f);
  vertex(width*0.5f-targetSize, height*0.5f);
  vertex(width*0.5f, height*0.5f+targetSize);
  vertex(width*0.5f+targetSize, height*0.5f);
  vertex(width*0.5f+targetSize+lineLength, height*0.5f);
  endShape();
  
  //speed
  int offset = 8;
  //text
  beginShape();
  vertex(width*0.25f -60 - offset,height*0.5f-15);
  vertex(width*0.25f -offset, height*0.5f-15); 
  vertex(width*0.25f -offset, height*0.5f-5);
  vertex(width*0.25f , height*0.5f);
  vertex(width*0.25f -offset, height*0.5f+5);
  vertex(width*0.25f -offset, height*0.5f+15);
  vertex(width*0.25f -60 - offset, height*0.5f+15);
  endShape(CLOSE);
  
  //AMSL
  beginShape();
  vertex(width*0.75f +60 + offset,height*0.5f-15);
  vertex(width*0.75f +offset, height*0.5f-15); 
  vertex(width*0.75f +offset, height*0.5f-5);
  vertex(width*0.75f , height*0.5f);
  vertex(width*0.75f +offset, height*0.5f+5);
  vertex(width*0.75f +offset, height*0.5f+15);
  vertex(width*0.75f +60 + offset, height*0.5f+15);
  endShape(CLOSE);
  
  //HAGL
  int smallOffset = 6;
  beginShape();
  vertex(width*0.85f +60 + smallOffset,height*0.5f-12);
  vertex(width*0.85f +smallOffset, height*0.5f-12); 
  vertex(width*0.85f +smallOffset, height*0.5f-4);
  vertex(width*0.85f , height*0.5f);
  vertex(width*0.85f +smallOffset, height*0.5f+4);
  vertex(width*0.85f +smallOffset, height*0.5f+12);
  vertex(width*0.85f +60 + smallOffset, height*0.5f+12);
  endShape(CLOSE);
  
  //chevron
  triangle(width*0.5f, height*0.1f, width*0.5f+height*0.0075f, height*0.115f, width*0.5f-height*0.0075f, height*0.115f);
  float chevronGap = height*0.005f;
  triangle(width*0.5f, height*0.2f+chevronGap, width*0.5f+height*0.0075f, height*0.215f+chevronGap, width*0.5f-height*0.0075f, height*0.215f+chevronGap);
  
}

/**
 * Flight model. Units are metres for location, m/s for speed and radians for rotation. rotation
 * holds [roll, heading, pitch], and rotVelocity holds the matching rates in rad/s.
 */
class Plane{

  private float maxThrust = 2700;
  private float mass = 757;
  public float STALLSPEED = 50;
  public float TAKEOFFSPEED = 60;
  /**
   * Given in knots; CSE divides by 1.944 to compare it with speed in m/s.
   */
  public float MAXSPEED = 130;
  private float elevator = 0;
  private float aileron = 0;
  private float throttle = 0;
  private boolean gear = false;
  private boolean autopilot = false;
  private boolean airBrakes = false;
  
  private float[] location = new float[3];
  private float speed = 0;
  
  /**
   * Vertical speed from lift in m/s, clamped to ±3.7 in integrate and applied perpendicular to the
   * flight path.
   */
  private float liftVelocity = 0;
  
  private float[] rotation = new float[3];
  private float[] rotVelocity = new float[3];
  
  /**
   * Returns the live array, not a copy.
   */
  public float[] getRotVel(){
    return rotVelocity;
  }
  
  //x and y are in metres, altitude is in metres above sea level
  Plane(float x, float y, float altitude, float speed){
    this.location[0] = x;
    this.location[1] = y;
    this.location[2] = altitude;
    this.speed = speed;
  }
  
  /**
   * One fixed 1/60 s step, matching the 60 fps frame rate. First the controls set the rotation
   * rates and turbulence is added. Then rotation is integrated, bank turns the heading, and pitch
   * is clamped. Next speed changes by the net forces. Finally the position moves along heading and
   * pitch, plus lift perpendicular to them.
   */
  public void integrate(){
    updateElevator();
    updateAileron();
    
    // Autopilot relaxes both controls toward 0 by 0.02 per frame and snaps them to 0 inside ±0.05.
    // Example: aileron 0.3 reaches 0.04 after 13 frames and is zeroed. The update* calls above
    // already ran, so the decayed values act next frame.
    if(autopilot){
      float correctingForce = 0.02f;
      if(aileron>0){
        aileron-=correctingForce;
      }else{
        aileron+=correctingForce;
      }
      
      if(elevator>0){
        elevator-=correctingForce;
      }else{
        elevator+=correctingForce;
      }

      
      if(abs(aileron) < 0.05f){
        aileron=0;
      }
      if(abs(elevator) < 0.05f){
        elevator=0;
      }
    }
    
    // Scaled by control effectiveness, so there is almost no turbulence at low speed. It is
    // skipped under autopilot. The rates are rewritten by updateElevator/updateAileron every
    // frame, so turbulence does not accumulate across frames.
    float turbulence = CSE()* 0.006f *(noise(millis())-0.5f);
    
    for(int i = 0;i<3;i++){
      if(!autopilot){
        rotVelocity[i] = rotVelocity[i] + turbulence;
      }
      // Dividing by 60 turns rad/s into the change for one frame.
      rotation[i] = rotation[i] + rotVelocity[i]/60;
    }
    
    
    // wingLiftSide is proportional to −sin(roll), so level wings give no turn and banking turns
    // the heading, scaled down by mass·1440.
    rotation[1] = rotation[1] - CSE() * (wingLiftSide()/ (mass*360*4));
    
    // Pitch past vertical is clamped, and heading and roll are each turned 180°, which gives the
    // same attitude seen after going over the top.
    if(degrees(rotation[2]) > 90){
      rotation[2] = radians(90);
      rotation[1] += radians(180);
      rotation[0] += radians(180);
    }else if(degrees(rotation[2])<-90){
      rotation[2] = radians(-90);
      rotation[1]+=radians(180);
      rotation[0]+=radians(180);
    }
    
    // Force over mass gives m/s², and /60 gives the per-frame change. Example: full throttle at 40
    // m/s near sea level gives 2700−800 = 1900 N, or about 2.5 m/s², which is +0.042 m/s per
    // frame.
    speed+=netThrust()/mass/60;
    speed-=landingForce()/mass/60;
    speed-=airBrakesForce()/mass/60;
    if(speed < 0){
      speed = 0;
    }
    // Polar displacement for this frame: [distance, heading, pitch].
    float[] velocity = {speed/60,rotation[1], rotation[2]};
    
    liftVelocity += lift()/60;
    if(liftVelocity>3.7f){liftVelocity = 3.7f;}
    if(liftVelocity<-3.7f){liftVelocity = -3.7f;}
    
    // Lift is added at pitch+π/2, perpendicular to the flight path, through the 3D polar addition.
    velocity = addVector(velocity,new float[]{liftVelocity/60, rotation[1], rotation[2] + HALF_PI});
    
    // Position goes to polar, has the velocity added and comes back to Cartesian. toCartesian
    // snaps x/y components smaller than 0.0001 to 0.
    location = toCartesian(addVector(toPolar(location), velocity));
  }
  
  /**
   * Teleports 25 m past the runway anchor, 5 m above the ground, slow and with gear down, so the
   * plane settles onto the runway. x and y are equal here, so getTerrain's argument order makes no
   * difference.
   */
  public void cheat(int startPos){
    println("CHEATER!");
    location[0] = startPos+25;
    location[1] = startPos+25;
    float terrainHeight = getTerrain(parseInt(location[0]),parseInt(location[1]));
    location[2] = terrainHeight+5;
    speed = 14;
    gear = true;
  }
  
  
  /**
   * Reaching or going below the ground is a crash unless all three hold: the environment here is
   * runway (1, or 10 on its centre row), pitch is no lower than -10°, and the gear is down.
   */
  public boolean crash(){
    // Outside the grid this is −1, so touching the ground there always counts as a crash.
    int environmentHere = getEnvironment(parseInt(location[1]),parseInt(location[0]));
    float terrainHeight = getTerrain(location[1],location[0]);
    if(getAltitude() <= terrainHeight && environmentHere != 1 && environmentHere != 10){
      return true;
    }else if(getAltitude() <= terrainHeight && degrees(getPitch()) < -10){
      return true;
    }else if(getAltitude() <= terrainHeight && !getGear()){
      return true;
    }
    
    return false;
  }
  
  /**
   * A game is won only with gear down, on the ground, on a runway cell (1 or 10) and below 1 m/s.
   */
  public boolean won(){
    float terrainHeight = getTerrain(location[1],location[0]);
    int environmentHere = getEnvironment(parseInt(location[1]),parseInt(location[0]));
    if(this.gear && getAltitude() <= terrainHeight && (environmentHere == 1 || environmentHere == 10) && this.getSpeed() < 1){
      return true;
    }
    return false;
  }
  
  /**
   * Besides returning a force, this pins altitude to the surface while the gear is down on a
   * runway cell, so the plane rolls instead of sinking. It brakes with 2000 N only while the
   * airbrakes are on.
   */
  public float landingForce(){
    float terrainHeight = getTerrain(location[1],location[0]);
    int environmentHere = getEnvironment(parseInt(location[1]),parseInt(location[0]));
    if(this.gear && getAltitude() <= terrainHeight && (environmentHere == 1 || environmentHere == 10)){

      location[2] = terrainHeight;

      if(airBrakes){
        return 2000;
      }
      
    }else{
      return 0;
    }
    return 0;
  }
  
  /**
   * Scaled by control effectiveness, so the airbrakes weaken as speed and air density drop. This
   * applies on top of any runway braking from landingForce.
   */
  public float airBrakesForce(){
    if(getAirBrakes()){
      return 2000*CSE();
    }
    return 0;
  }
  
  public boolean getAirBrakes(){
    return airBrakes;
  }
  
  public void setAirBrakes(boolean isOn){
    this.airBrakes = isOn;
  }
  
  /**
   * Ranges from about −3.63 m/s² at standstill toward about 3.71 at high speed. It crosses zero
   * near 30.9 m/s, where 0.05·speed−1.2 = tan(1/3). Below that speed the plane sinks.
   */
  public float lift(){
    float liftMagnitude = 3*atan(0.05f*getSpeed()-1.2f)-1;
    return liftMagnitude;
  }
  
  /**
   * cos(roll+90°) equals −sin(roll), so the result is 0 with wings level and changes sign with
   * bank direction.
   */
  public float wingLiftSide(){
    float mag = liftFunction(getSpeed());
    return mag * cos(this.rotation[0] + radians(90));
  }
  
  /**
   * An arctangent curve centred at 24 m/s. At x = 24 the atan term is 0, so the result is a·t/2 −
   * d ≈ 4143.8 − 153.5 ≈ 3990.
   */
  public float liftFunction(float x){
    float s = 30.8f;
    float t = 7426.17f;
    float a = 1.116f;
    float b = 0.473f;
    float c = 24;
    float d = 153.5f;
    float result =  10*a*t/s*atan(b*(x-c)) + a*t/2 - d;
    return result;
  }

  /**
   * Temperature and pressure falling with altitude give an air density, divided by 1.225 to form a
   * ratio to sea level. It is about 1.0 at 0 m and about 0.74 at 3000 m.
   */
  public float density(){
    float T = 15.04f - 0.00649f * getAltitude();
    float p = 101.29f * pow((T + 273.1f)/288.08f, 5.256f);
    return (p/(0.2869f*(T+273.1f)))/1.225f;
  }
  
  public float getAltitude(){
    return this.location[2];
  }
  
  /**
   * Negative when drag exceeds thrust, which slows the plane in integrate.
   */
  public float netThrust(){
    return thrust() - drag();
  }
  
  public float thrust(){
    return this.throttle * this.maxThrust;
  }
  
  public float drag(){
    return 0.5f*density()*pow(getSpeed(),2);
  }
  
  /**
   * Steps of 0.01 clamped to [0, 1], so 100 presses take the throttle from idle to full. The clamp
   * absorbs float overshoot.
   */
  public void increaseThrottle(){
    if(this.throttle >= 1){return;}else{
      this.throttle += 0.01f;
      if(this.throttle>1){this.throttle = 1;}
    }
  }
  
  public void decreaseThrottle(){
    if(this.throttle <= 0){return;}else{
      this.throttle -= 0.01f;
      if(this.throttle < 0){this.throttle = 0;}
    }
  }
  
  
  /**
   * Clamped logistic: 0 at x ≤ 0 and 1 at x ≥ 1. Between those, x = 0.5 gives 1.05/2 − 0.03 =
   * 0.495, and the ends come close to 0 and 0.99, so the clamp joins almost smoothly.
   */
  public float cseSigmoid(float x){
  
    if(x >= 1){
      return 1;
    }else if(x <= 0){
      return 0;
    }
  
  
    float e = 2.71828f;
    return 1.05f/(1+pow(e,-7*(x-0.5f)))-0.03f;
  }
  
  /**
   * Control-surface effectiveness: speed as a fraction of MAXSPEED in m/s (130/1.944 ≈ 66.9),
   * passed through the sigmoid and multiplied by the density ratio. Example: 33.4 m/s at sea level
   * gives about 0.495.
   */
  public float CSE(){
    return cseSigmoid(this.speed / (MAXSPEED / 1.944f)) * density();
  }
  
  //alters pitch and yaw
  public void updateElevator(){
    // Full elevator at effectiveness 1 gives 12°/s. Roll splits the rate between pitch (cos) and
    // heading (sin), so pulling while banked turns the plane.
    float mag = radians(12) * CSE() * this.elevator;
    rotVelocity[2] = mag*cos(rotation[0]);
    rotVelocity[1] = mag*sin(rotation[0]);
  }
  
  public void elevator(float direction){
    this.elevator = direction;
  }
  
  //changes roll
  public void updateAileron(){
    // Full aileron at effectiveness 1 gives a 35°/s roll rate.
    float mag = CSE()*radians(35)*this.aileron;
    rotVelocity[0] = mag;
  }
  
  
  public void aileron(float direction){
    
    this.aileron = direction;
  }
  
  public void toggleGear(){
    if(!this.gear){
      this.gear = true;
    }else{
      this.gear = false;
    }
  }
  
  public boolean getGear(){
    return this.gear;
  }
  
  public void toggleAutopilot(){
    if(!this.autopilot){
      this.autopilot = true;
    }else{
      this.autopilot = false;
    }
  }
  
  public boolean getAutopilot(){
    return this.autopilot;
  }
  
  /**
   * Returns the live array; the HUD reads it directly each frame.
   */
  public float[] getLocation(){
    return this.location;
  }
  
  public float getSpeed(){
    return this.speed;
  }
  
  public float[] getRotation(){
    return this.rotation;
  }
  
  public float getThrottle(){
    return this.throttle;
  }
  
  public float getRoll(){
    return rotation[0];
  }
  
  public float getYaw(){
    return rotation[1];
  }
  
  /**
   * Not wrapped; callers normalise it themselves.
   */
  public float getHeading(){
    return degrees(rotation[1]);
  }
  
  public float getPitch(){
    return rotation[2];
  }
  
}



/**
 * Engine sound made from two sines 20 Hz apart near the fundamental and sine overtones at 2× and
 * 4×. Two saws at 2× and 2.2× pass through a low-pass at 4×. There is also a band-passed
 * white-noise bed and a second noise source whose level pulses. update() reads the outer plane
 * field, so it must only run once reset has assigned it.
 */
public class PlaneSound {
  SinOsc sin1;
  SinOsc sin2;
  SinOsc sin1o;
  SinOsc sin1o2;
  SawOsc saw1;
  SawOsc saw1o;
  LowPass sawLowPass;
  WhiteNoise buffet;
  WhiteNoise noise;
  public PlaneSound(Project parent){
    // Sets the master output volume of the sound library to full.
    Sound sound = new Sound(parent);
    sound.volume(1);
    
    noise = new WhiteNoise(parent);
    buffet = new WhiteNoise(parent);
    
    BandPass noisePass = new BandPass(parent);
    BandPass buffetPass = new BandPass(parent);
    sawLowPass = new LowPass(parent);
    
    // The oscillators start at 0 Hz and stay near-silent until update() retunes them from the
    // throttle.
    noise.play(1.0f);
    
    sin1 = new SinOsc(parent);
    sin1.freq(0f);
    sin1.play();
    
    sin2 = new SinOsc(parent);
    sin2.freq(0f);
    sin2.play();
    
    sin1o = new SinOsc(parent);
    sin1o.freq(0f);
    sin1o.play();
    
    sin1o2 = new SinOsc(parent);
    sin1o2.freq(0f);
    sin1o2.play();
    
    saw1 = new SawOsc(parent);
    saw1.freq(0f);
    saw1.play();
    
    saw1o = new SawOsc(parent);
    saw1o.freq(0f);
    saw1o.play();
    
    sin1.amp(0.5f);
    sin2.amp(0.5f);
    sin1o.amp(0.7f);
    sin1o2.amp(0.15f);
    saw1.amp(0.07f);
    saw1o.amp(0.13f);
    
    // The cutoff starts at 0 and is raised by update to four times the fundamental.
    sawLowPass.process(saw1,0);
    sawLowPass.process(saw1o,0);
    
    buffet.play(1);
    
    // Band-pass at 90 Hz with a 130 Hz bandwidth for the noise bed, and at 85 Hz for the buffet.
    noisePass.process(noise, 90,130);
    buffetPass.process(buffet,85,130);
  }
  
  /**
   * Throttle sets a notional rpm of 0..2800. A logistic curve offset by a/2 maps 0 rpm to 0 and
   * saturates toward 2960, and /60 turns that into Hz. Example: throttle 0.5 gives about 35 Hz.
   * Idle is clamped up to 10 Hz.
   */
  public void update(){
    float engineRPS = plane.getThrottle()*2800;
    float a = 5920;
    float e = 2.7182f;
    float b = 783;
    float soundRPS = (a/(1+pow(e,-(engineRPS/b)))-a/2)/60;
    if(soundRPS < 10){
      soundRPS = 10;
    }
    sin1.freq(soundRPS);
    sin2.freq(soundRPS + 20);
    sin1o.freq(2*soundRPS);
    sin1o2.freq(4*soundRPS);
    saw1.freq(2*soundRPS);
    saw1o.freq(2.2f*soundRPS);
    sawLowPass.freq(4*soundRPS);
    // Buffet amplitude swings between 0 and 0.8 at a rate proportional to soundRPS.
    buffet.amp(0.8f*(0.5f + 0.5f*sin(millis()/(1/(0.1f*soundRPS)))));
  }
   
  public void stopAll(){
    sin1.stop();
    sin2.stop();
    sin1o.stop();
    sin1o2.stop();
    saw1.stop();
    saw1o.stop();
    buffet.stop();
    noise.stop();
  }
}

/**
 * Adds two polar vectors by converting them to Cartesian and back. 2D arrays are [magnitude,
 * angle]; 3D arrays are [magnitude, azimuth, elevation]. Angles come back in [0, 2π], so a
 * negative elevation appears just under 2π, which sin and cos treat the same way. Example: [1, 0]
 * + [1, π/2] gives [√2, π/4]. Mismatched or other lengths return a one-element array.
 */
public float[] addVector(float[] a, float[] b){
  float[] returnArray = new float[1];
  if(a.length == 2 && b.length == 2){
    returnArray = new float[2];
    float magnitudeA = a[0];
    float angleA = a[1];
    float magnitudeB = b[0];
    float angleB = b[1];
    
    float ax = magnitudeA * cos(angleA);
    float bx = magnitudeB * cos(angleB);
    float ay = magnitudeA * sin(angleA);
    float by = magnitudeB * sin(angleB);
    
    float resultX = ax + bx;
    float resultY = ay + by;
    float resultMagnitude = pow(pow(resultX,2)+pow(resultY,2), 0.5f);
    float resultAngle = atanS(resultY, resultX);
    
    returnArray[0] = resultMagnitude;
    returnArray[1] = resultAngle;
    
    if(resultX == 0){
      returnArray[0] = 0;
    }
  }else if(a.length == 3 && b.length == 3){
    returnArray = new float[3];
    float magnitudeA = a[0];
    float thetaA = a[1];
    float phiA = a[2];
    float magnitudeB = b[0];
    float thetaB = b[1];
    float phiB = b[2];
    
    float flatA = magnitudeA * cos(phiA);
    float ax = flatA * cos(thetaA);
    float ay = flatA * sin(thetaA);
    float az = magnitudeA * sin(phiA);
    
    float flatB = magnitudeB * cos(phiB);
    float bx = flatB * cos(thetaB);
    float by = flatB * sin(thetaB);
    float bz = magnitudeB * sin(phiB);
    
    float resultX = ax + bx;
    float resultY = ay + by;
    float resultZ = az + bz;
    float resultMagnitude = pow(pow(resultX,2)+pow(resultY,2)+pow(resultZ,2), 0.5f);
    float resultTheta = atanS(resultY, resultX);
    float resultPhi = atanS(resultZ, pow(pow(resultX,2)+pow(resultY,2), 0.5f));
    
    
    returnArray[0] = resultMagnitude;
    returnArray[1] = resultTheta;
    returnArray[2] = resultPhi;
    return returnArray;
  }
  
  return returnArray;
}

/**
 * Mirrors a 2D polar vector across the y-axis. Example: [1, 0] becomes [1, π].
 */
public float[] flipX(float[] vector){
  
    float[] returnArray = new float[2];
    
    float magnitude = vector[0];
    float angle = vector[1];
  
    float x = magnitude * cos(angle);
    float y = magnitude * sin(angle);
    
    float resultX = -x;
    float resultY = y;
    
    float resultMagnitude = pow(pow(resultX,2)+pow(resultY,2), 0.5f);
    float resultAngle = atanS(resultY, resultX);
    
    returnArray[0] = resultMagnitude;
    returnArray[1] = resultAngle;
    
    if(resultX == 0){
      returnArray[0] = 0;
    }
    
    return returnArray;
}

/**
 * Mirrors a 2D polar vector across the x-axis. Example: [1, π/4] becomes [1, 7π/4].
 */
public float[] flipY(float[] vector){
  
    float[] returnArray = new float[2];
    
    float magnitude = vector[0];
    float angle = vector[1];
  
    float x = magnitude * cos(angle);
    float y = magnitude * sin(angle);
    
    float resultX = x;
    float resultY = -y;
    
    float resultMagnitude = pow(pow(resultX,2)+pow(resultY,2), 0.5f);
    float resultAngle = atanS(resultY, resultX);
    
    returnArray[0] = resultMagnitude;
    returnArray[1] = resultAngle;
    
    if(resultX == 0){
      returnArray[0] = 0;
    }
    
    return returnArray;
}

public float vectorGetX(float[] vector){
  float magnitude = vector[0];
  float angle = vector[1];
  float x = magnitude * cos(angle);
  return x;
}

public float vectorGetY(float[] vector){
  float magnitude = vector[0];
  float angle = vector[1];
  float y = magnitude * sin(angle);
  return y;
}

public float distanceBetween(float ax, float ay, float bx, float by){
  return pow(pow(bx-ax,2) + pow(by-ay,2) ,0.5f);
}

//returns polar
public float[] vectorBetween(float x1, float y1, float x2, float y2){
  float angleDifference = atanS((y2-y1),(x2-x1));
  float mag = pow(pow(x2-x1,2) + pow(y2-y1,2) ,0.5f);
  return new float[]{mag, angleDifference};
}

/**
 * Perpendicular distance from a point to the infinite line through (lineX, lineY) with the given
 * angle, computed as distance times |sin| of the angle between them. Example: the x-axis line and
 * the point (3, 4) give 5·sin(0.927) = 4.
 */
public float distanceBetweenLinePoint(float lineX, float lineY, float angle, float x, float y){
  float angleDifference = simplify(angle-atanS(y-lineY,x-lineX));
  float dist = distanceBetween(x,y,lineX,lineY);
  return abs(dist*sin(angleDifference));
}

/**
 * Advances a 2D position by one 1/60 s step of a polar velocity.
 */
public float[] integrateVelocity(float x, float y, float[] velocity){
  float magnitude = velocity[0];
  float velocityAngle = velocity[1];
  float[] returnArray = new float[2];
  
  float resultX = x + magnitude*cos(velocityAngle)/60f;
  float resultY = y + magnitude*sin(velocityAngle)/60f;

  returnArray[0] = resultX;
  returnArray[1] = resultY;
  
  return returnArray;
}

/**
 * Same conversion as the 3D branch of toPolar.
 */
public float[] make3DVector(float x, float y, float z){
  float[] returnArray = new float[3];
  float resultMagnitude = pow(pow(x,2)+pow(y,2)+pow(z,2), 0.5f);
  float resultTheta = atanS(y, x);
  float resultPhi = atanS(z, pow(pow(x,2)+pow(y,2), 0.5f));
  
  
  returnArray[0] = resultMagnitude;
  returnArray[1] = resultTheta;
  returnArray[2] = resultPhi;
  return returnArray;
}

/**
 * Scales only the magnitude and keeps the angles. Float division by 0 gives an infinite magnitude.
 */
public float[] divideVector(float[] vector, float denominator){
  if(vector.length == 2){
    return new float[]{vector[0]*(1/denominator), vector[1]};
  }else{//length is 3
    return new float[]{vector[0]*(1/denominator), vector[1], vector[2]};
  }
}

/**
 * Handles 2D and 3D polar arrays; other lengths return a one-element array. In 3D, only x and y
 * are snapped to 0 below 0.0001 in magnitude; z is kept.
 */
public float[] toCartesian(float[] a){
  float[] returnArray = new float[1];
  float magnitudeA;
  float ax;
  float ay;
  float az;
    if(a.length == 2){
      returnArray = new float[2];
      magnitudeA = a[0];
      float angleA = a[1];
      ax = magnitudeA * cos(angleA);
      ay = magnitudeA * sin(angleA);
      
      returnArray[0] = ax;
      returnArray[1] = ay;
      return returnArray;
        
  }else if(a.length == 3){
      returnArray = new float[3];
      magnitudeA = a[0];
      float thetaA = a[1];
      float phiA = a[2];
      
      float flatA = magnitudeA * cos(phiA);
      ax = flatA * cos(thetaA);
      ay = flatA * sin(thetaA);
      az = magnitudeA * sin(phiA);
      if(abs(ax) < 0.0001f){ax=0;}
      if(abs(ay) < 0.0001f){ay=0;}
      returnArray[0] = ax;
      returnArray[1] = ay;
      returnArray[2] = az;
      return returnArray;
  }else{
    return returnArray;
  }
  
}

/**
 * Length 3 is treated as 3D. Any other length is read as 2D from the first two entries, so a
 * shorter array throws ArrayIndexOutOfBoundsException.
 */
public float[] toPolar(float[] a){
  if(a.length == 3){
    float x = a[0];
    float y = a[1];
    float z = a[2];
    
    float[] returnArray = new float[3];
    float resultMagnitude = pow(pow(x,2)+pow(y,2)+pow(z,2), 0.5f);
    float resultTheta = atanS(y, x);
    float resultPhi = atanS(z, pow(pow(x,2)+pow(y,2), 0.5f));
    
    
    returnArray[0] = resultMagnitude;
    returnArray[1] = resultTheta;
    returnArray[2] = resultPhi;
    return returnArray;
  }
  float x = a[0];
  float y = a[1];
  float[] returnArray = new float[2];
  returnArray[0] = pow(pow(x,2)+pow(y,2), 0.5f);
  returnArray[1] = atanS(y,x);
  return returnArray;
}

//2D or 3D cartesian vectors
public float dotProductCart(float[] a, float[] b){
  if(a.length != b.length){
    println("ERROR IN DOT PRODUCT");
    return 0;
  }
  float total = 0;
  for(int i = 0;i<a.length;i++){
    total += a[i]*b[i];
  }
  return total;
}

//2D or 3D vectors
public float dotProduct(float[] a, float[] b){
  if(a.length != b.length){
    println("ERROR IN DOT PRODUCT");
    return 0;
  }
  a = toCartesian(a);
  b = toCartesian(b);
  float total = 0;
  for(int i = 0;i<a.length;i++){
    total += a[i]*b[i];
  }
  return total;
}

//2D or 3D vectors
public float magnitude(float[] a){
  a = toCartesian(a);
  float total = 0;
  for(int i = 0;i<a.length;i++){
    total += pow(a[i],2);
  }
  return pow(total,0.5f);
}

public float[] crossProductVector(float[] a, float[] b){
  return new float[]{0,0,0};
}

//2D or 3D vectors
public float aprojbLength(float a[], float b[]){
  if(a.length != b.length){
    println("ERROR IN PROJECTION LENGTH");
    return 0;
  }
  float top = dotProduct(a,b);
  float bottom = magnitude(a);
  return top / bottom;
}

/**
 * Two 10000×10000 grids indexed [y][x]: terrain heights in metres and environment codes. Outside
 * the runway, every environment cell stays 0.
 */
class World{
    private int[][] environment = new int[10000][10000];
    private float[][] terrain = new float[10000][10000];
    private float runwayHeight;
    World(){
      
      println("          __________");
      print("Loading: [");
      
      for(int y = 0;y<10000;y++){
        for(int x = 0;x<10000;x++){
          terrain[y][x] = generateLand(x,y);
        }
        
        // Prints ten '=' marks, matching the ten underscores printed above, and widens the
        // on-screen bar every 1000 rows.
        if(y%1000 == 0){
          float theWidth = width*y/10000f;
          print("=");
          rect(50,height-100,theWidth,30);
        }
      }
      
      print("]");
      println("");

      // `first` lets the first cell set the maximum even when it is negative. If the whole strip
      // is below sea level, runwayHeight stays negative, and getTerrain then clamps the runway
      // surface to 0.
      boolean first = true;
      runwayHeight = 0;
      for(int y = startPos-50;y<startPos+50;y++){
        for(int x = startPos-45;x<startPos+1000;x++){
          if(terrain[y][x]>runwayHeight || first){
            first = false;
            runwayHeight = terrain[y][x];
          }
        }
      }
      
      // The runway covers 100 rows and 1045 columns, all flattened to the highest height found.
      // Its centre row y == startPos is marked 10 and every other runway cell 1.
      for(int y = startPos-50;y<startPos+50;y++){
        for(int x = startPos-45;x<startPos+1000;x++){
          terrain[y][x] = runwayHeight;
          if(y == startPos){
            environment[y][x] = 10;
          }else{
            environment[y][x] = 1;
          }
        }
      }
    }
    /**
     * No bounds check here; Project.getTerrain and getEnvironment only call in with 0..9999.
     */
    public float getTerrain(int y, int x){
      return terrain[y][x];
    }
    
    public int getEnvironment(int y, int x){
      return environment[y][x];
    }
    public float getRunwayHeight(){
      return runwayHeight;
    }
  }




  /**
   * Fixed 1920×1080 window. The HUD scales from width/height, but the map and key use fixed pixel
   * positions.
   */
  public void settings() {  size(1920, 1080); }

  /**
   * Launches the sketch in present mode with a black window background; any command-line arguments
   * are appended after the defaults.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "--present", "--window-color=#000000", "--stop-color=#cccccc", "Project" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
