package unnamed;

// A piece of work run by the engine: started, handed the incoming packets, then ended by onAction
public abstract class BaseTask {
  // an exclusive task runs on the status screen, one at a time
  final boolean exclusive;
  final boolean needsSignIn;

  public BaseTask(boolean exclusive, boolean needsSignIn) {
    this.exclusive = exclusive;
    this.needsSignIn = needsSignIn;
  }

  protected abstract void start();

  // true when the packet was taken
  protected abstract boolean handleMessage(Message3 message);

  public abstract boolean isDone();

  public abstract boolean isExpired();

  // 1 done, 2 cancelled, 3 failed or no answer
  public void onAction(int action) {
    if (action == 3) {
      AppException.handle(new AppException(160, 0, true));
    }
  }

  public int getProgress() {
    return 0;
  }
}
