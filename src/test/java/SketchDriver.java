import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts one Project window for all the tests and runs their code on its animation thread at the
 * start of a frame: after the last frame's draw() and the events that followed it, before the next
 * draw(). Keys and the mouse go in through the sketch's own event queue.
 */
public class SketchDriver {
  static final Project sketch = new Project();
  private static final List<Runnable> waiting = new CopyOnWriteArrayList<Runnable>();

  static {
    sketch.registerMethod("pre", new SketchDriver());
    PApplet.runSketch(new String[]{"Project"}, sketch);
  }

  public void pre(){
    for(Runnable check : waiting){
      check.run();
    }
  }

  /**
   * Waits for the first frame at which ready holds and returns what then gives in that frame.
   */
  static <T> T when(BooleanSupplier ready, Supplier<T> then){
    CompletableFuture<T> result = new CompletableFuture<T>();
    waiting.add(new Runnable(){
      public void run(){
        try{
          if(ready.getAsBoolean()){
            waiting.remove(this);
            result.complete(then.get());
          }
        }catch(Throwable t){
          waiting.remove(this);
          result.completeExceptionally(t);
        }
      }
    });
    try{
      return result.get(120, TimeUnit.SECONDS);
    }catch(ExecutionException e){
      if(e.getCause() instanceof Error){
        throw (Error)e.getCause();
      }
      throw new RuntimeException(e.getCause());
    }catch(Exception e){
      throw new AssertionError("the sketch did not get there in time", e);
    }
  }

  static <T> T get(Supplier<T> then){
    return when(() -> true, then);
  }

  static void frames(int count){
    int start = get(() -> sketch.frameCount);
    when(() -> sketch.frameCount >= start + count, () -> null);
  }

  static void key(int action, char key){
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, Character.toUpperCase(key), false));
  }

  /**
   * Presses and releases each key, then waits for a frame drawn after the sketch handled them.
   */
  static void type(String keys){
    for(char key : keys.toCharArray()){
      key(KeyEvent.PRESS, key);
      key(KeyEvent.RELEASE, key);
    }
    frames(2);
  }

  /**
   * Moves the mouse and waits for a frame drawn with the new controls.
   */
  static void mouse(int x, int y){
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, y, PApplet.LEFT, 0));
    frames(2);
  }

  static int count(int x0, int y0, int x1, int y1, IntPredicate test){
    return get(() -> countNow(x0, y0, x1, y1, test));
  }

  /**
   * On the sketch's thread: counts the pixels of the last frame drawn, inside the given box, whose
   * colour passes test.
   */
  static int countNow(int x0, int y0, int x1, int y1, IntPredicate test){
    sketch.loadPixels();
    int found = 0;
    for(int y = y0; y < y1; y++){
      for(int x = x0; x < x1; x++){
        if(test.test(sketch.pixels[y*sketch.width + x] & 0xffffff)){
          found++;
        }
      }
    }
    return found;
  }
}
