package com.fenlerel.views;

import android.content.Context;
import android.widget.Scroller;

/**
 * A class to compute scroll offsets of a view for
 * smooth scrolling and fling scrolling effects.
 * A standard Android scroller is incapsulated inside.
 */
public class ScrollingTask {

  /**
   * The Interface that represents a view that is to be scrolled.
   */
  public interface Scrollable {
    /**
     * This is the access to the Scrollable's minimal horizontal scroll coord.
     * @return minimal allowed horizontal scroll coord.
     */
    int getMinX();

    /**
     * This is the access to the Scrollable's minimal vertical scroll coord.
     * @return minimal allowed vertical scroll coord.
     */
    int getMinY();

    /**
     * This is the access to the Scrollable's maximal horizontal scroll coord.
     * @return maximal allowed horizontal scroll coord.
     */
    int getMaxX();

    /**
     * This is the access to the Scrollable's maximal vertical scroll coord.
     * @return maximal allowed vertical scroll coord.
     */
    int getMaxY();

    /**
     * This is the access to the Scrollable's horizontal scroll coord.
     * @return current horizontal scroll coord.
     */
    int getCurrX();

    /**
     * This is the access to the Scrollable's vertical scroll coord.
     * @return current vertical scroll coord.
     */
    int getCurrY();

    /**
     * Scroll the Scrollable to the given coords.
     * @param x an x coord
     * @param y an y coord
     */
    void scrollTo(int x, int y);

    /**
     * A Runnable thread posting.
     * @param r an action to post.
     * @return true if action was posted.
     */
    boolean post(Runnable r);

    /**
     * A delayed Runnable thread posting.
     * @param r an action to post.
     * @param delayMillis a delay between the post and the doing the action.
     * @return true if action was posted.
     */
    boolean postDelayed(Runnable r, long delayMillis);
  }

  private Scroller scroller;
  private Agent agent = new Agent();

  /**
   * The only constructor that inits internal scroller
   * @param context a context to create a scroller.
   */
  public ScrollingTask(Context context) {
      scroller = new Scroller(context);
  }

  /**
   * Activates fling scrolling of the Scrollable with the given velocity.
   * @param scrollable a Scrollable object.
   * @param vX horizontal velocity.
   * @param vY vertical velocity.
   */
  public void fling(Scrollable scrollable, int vX, int vY) {
      // Velocities are negated, so the scroll coords move opposite to the given velocity. The
      // fling is clamped to the Scrollable's min/max range.
      scroller.fling(scrollable.getCurrX(), scrollable.getCurrY(),
        -vX, -vY, scrollable.getMinX(), scrollable.getMaxX(),
            scrollable.getMinY(), scrollable.getMaxY());
      // If a fling is already running, this only retargets the existing loop rather than starting
      // a second one.
      agent.post(scrollable);
  }

  /**
   * Stops scrolling immediately.
   */
  public void stop() {
    agent.stop();
  }

  /**
   * Drives the scroller by reposting itself until the scroller finishes or stop() is called.
   */
  protected class Agent implements Runnable {
    private Scrollable scrollable;
    private boolean scrolling = false;
    private boolean posted = false;

    public void post(Scrollable scrollable) {
      this.scrollable = scrollable;
      scrolling = true;
      // The posted flag ensures only one callback is ever queued per loop.
      if (!posted) {
        scrollable.post(this);
        posted = true;
      }
    }

    @Override
    public void run() {
      // computeScrollOffset returns false once the fling has finished.
      if (scrolling && scroller.computeScrollOffset()) {
          scrollable.scrollTo(scroller.getCurrX(), scroller.getCurrY());
          // A 33 ms delay gives about 30 updates per second.
          scrollable.postDelayed(this, 33);
      }
      else {
        scrollable = null;
        // Clearing posted lets the next fling queue a new callback.
        posted = false;
      }
    }

    /**
     * Any callback already queued stays queued. It sees scrolling false on its next run and ends
     * the loop.
     */
    public void stop() {
      scrollable = null;
      scrolling = false;
    }
  }
}
