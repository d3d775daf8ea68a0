/*
 * Packs the four arguments of SubscribeOnTask.runTask into a Runnable, so the call can be handed
 * to anything that executes Runnables and made later with the same parent, scheduler, registry and
 * subscriber.
 */
package unnamed;

final class DeferredRunnable implements Runnable {

  private final SubscribeOnTask parent;
  private final WorkerScheduler scheduler;
  private final CallbackRegistry sequentialSubscription;
  private final Subscriber subscriber;

  private DeferredRunnable(
      SubscribeOnTask parent,
      WorkerScheduler scheduler,
      CallbackRegistry sequentialSubscription,
      Subscriber subscriber) {
    this.parent = parent;
    this.scheduler = scheduler;
    this.sequentialSubscription = sequentialSubscription;
    this.subscriber = subscriber;
  }

  public static Runnable create(
      SubscribeOnTask parent,
      WorkerScheduler scheduler,
      CallbackRegistry sequentialSubscription,
      Subscriber subscriber) {
    return new DeferredRunnable(parent, scheduler, sequentialSubscription, subscriber);
  }

  @Override
  public void run() {
    // The stored fields pass straight through, so each run call repeats the same task.
    SubscribeOnTask.runTask(
        parent,
        scheduler,
        sequentialSubscription,
        subscriber);
  }
}
