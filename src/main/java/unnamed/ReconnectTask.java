package unnamed;

// Signing in, after waiting the given seconds: hello and login, the cookie, then the BOS server
public final class ReconnectTask extends BaseTask implements Runnable {
  private int delay;
  private int state;
  private long startedAt;
  private byte[] cookie;
  private int session = Network.session;

  public ReconnectTask(int delay) {
    super(true, false);
    this.delay = delay;
  }

  public final void run() {
    try {
      Thread.sleep(delay * 1000L);
    } catch (InterruptedException e) {
    }
    if (!Network.isSilent() && session == Network.session) {
      Network.start(this);
    }
  }

  private void connect(String address) {
    try {
      Network.connection.connect(address);
    } catch (Throwable e) {
      state = -1;
      throw sneakyThrow(new AppException(100, 0, (byte) 0));
    }
  }

  protected final void start() {
    startedAt = System.currentTimeMillis();
    connect(Network.getServer());
    state = 1;
  }

  protected final boolean handleMessage(Message3 message) {
    if (session != Network.session) {
      // signing in again has begun since
      return false;
    }
    if (state == 1 && message instanceof MetadataBlock) {
      Network.send(new MetadataBlock(Config.getString(254), Config.getString(255)));
      state = 2;
    } else if (state == 2 && message instanceof AckMessage) {
      AckMessage ack = (AckMessage) message;
      if (ack.getStatus() != 1) {
        state = -1;
        throw sneakyThrow(new AppException(110, ack.error, (byte) 0));
      }
      cookie = ack.cookie;
      Network.disconnect(false);
      session = Network.session;
      connect(ack.address);
      state = 3;
    } else if (state == 3 && message instanceof MetadataBlock) {
      Network.send(new MetadataBlock(cookie));
      state = 4;
    } else if (state == 4 && message instanceof Message2 && ((Message2) message).getFamily() == 1 && ((Message2) message).getSubtype() == 3) {
      // ready, then the roster
      Network.send(new Message2(1, 2, 0L, new byte[0], new byte[0]));
      Network.send(new Message2(0x13, 4, 0L, new byte[0], new byte[0]));
      state = 5;
    } else {
      return false;
    }
    return true;
  }

  public final boolean isDone() {
    return state == 5;
  }

  public final boolean isExpired() {
    return startedAt + 30000L < System.currentTimeMillis();
  }

  public final int getProgress() {
    return state * 20;
  }

  public final void onAction(int action) {
    switch (action) {
    case 1:
      Network.signedIn = true;
      Network.resetSession();
      break;
    case 2:
      Network.disconnect(true);
      break;
    case 3:
      if (state != -1 && session == Network.session) {
        AppException.handle(new AppException(121, 0, (byte) 0));
      }
      break;
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
