package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Carries an error code and detail plus flags that decide how handle() reacts: a blocking dialog
 * with teardown, a warning, or nothing.
 */
public final class AppException extends Exception {
  private boolean showWarning;
  private boolean resetNetwork   = false;
  private int     code = 0;
  private int     detail = 0;
  private int     kind;
  public  boolean showDialog  = false;

  private String formatCode() {
    return "#" + this.code + "." + this.detail;
  }

  /**
   * The byte argument only selects this overload. It shows the dialog path without resetting the
   * session first.
   */
  public AppException(int code, int detail, byte b) {
    super(formatMessage(code, detail));
    this.code = code;
    this.detail = detail;
    this.showDialog = true;
    this.showWarning = true;
    this.resetNetwork = false;
  }

  /**
   * resetNetwork is set here, but handle() reads it only on the dialog path, and this constructor
   * sets showDialog false.
   */
  public AppException(int code, int detail) {
    super(formatMessage(code, detail));
    this.code = code;
    this.detail = detail;
    this.showDialog = false;
    this.showWarning = true;
    this.resetNetwork = true;
  }

  /**
   * Kinds 2001–2003 set the flags. Any other kind leaves showDialog, showWarning and resetNetwork
   * all false, so handle() shows nothing.
   */
  public AppException(int code, int detail, int type) {
    super(formatMessage(code, detail));
    this.code = code;
    this.detail = detail;
    this.kind = type;
    switch (this.kind) {
    case 2001:
      this.showDialog = true;
      this.showWarning = true;
      this.resetNetwork = false;
      break;
    case 2002:
      this.showDialog = false;
      this.showWarning = false;
      this.resetNetwork = false;
      break;
    case 2003:
      this.showDialog = false;
      this.showWarning = true;
      this.resetNetwork = true;
    }
  }

  public AppException(int code, int detail, boolean flag) {
    super(formatMessage(code, detail));
    this.code = code;
    this.detail = detail;
    this.showDialog = false;
    this.showWarning = flag;
    this.resetNetwork = false;
  }

  public final boolean isShowDialog() {
    return this.showDialog;
  }

  /**
   * Only the first "EXT" is replaced. For example, text "Failed EXT" with detail 5 gives "Failed
   * 5". Extra text is added only when "EXT" is present and hasExtendedText(code) is true.
   */
  public static String formatMessage(int code, int detail) {
    String errorMsg = Lang.get("error_" + code);
    int pos1;
    // "EXT" in the message is replaced by the detail number
    if ((pos1 = errorMsg.indexOf("EXT")) != -1) {
      errorMsg = errorMsg.substring(0, pos1) + detail + 
        errorMsg.substring(pos1 + 3) + 
        (hasExtendedText(code) ? "\n" + Lang.get(new StringBuffer().append("error_ext_").append(detail).toString()) : 
        "");
    }
    return errorMsg;
  }

  /**
   * Synchronized so that errors reported from several threads tear down and retry one at a time.
   */
  public static synchronized Alert handle(AppException ae) {
    Alert alert = null;
    if (ae.showDialog) {
      Alert errorAlert = null;
      if (ae.resetNetwork) {
        Network.resetSession();
      }
      // The silent flag read before disconnect is restored right after it.
      boolean silent = Network.isSilent();
      Network.disconnect(true);
      Network.setSilent(silent);
      Network.shutdown();
      AccountManager.reset();
      StatusView.show(Screens.main);
      StatusView.setBusy(true);
      alert = null;
      // A retry happens only for a retryable code, when not silent, and with retries left.
      // Otherwise an error alert replaces the screen.
      if ((Network.canRetry(ae.code)) && (!Network.isSilent()) && 
        (Network.retriesLeft > 0)) {
        int maxRetries = Config.getInt(91);
        // With 3 retries configured and 3 left, this shows "#code.detail 1/3".
        StatusView.setText(
          ae.formatCode() + " " + (maxRetries - Network.retriesLeft + 1) + "/" + maxRetries);

        Network.retriesLeft -= 1;
        Stats.report("err_code=" + ae.formatCode());
        // For these codes the next server is selected before reconnecting.
        switch (ae.code) {
        case 100:
        case 113:
        case 114:
        case 118:
        case 121:
          Network.nextServer();
        }

        ReconnectTask reconnect = new ReconnectTask(2);
        new Thread(reconnect).start();
      } else {
        if (StatusView.isShown())
          StatusView.close();

        errorAlert = new Alert(Lang.get("f0"), 
          ae.getMessage(), null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        ProfileStore.replaceWithAlert(errorAlert);
      }
      // On the retry path errorAlert is still null, so null is returned.
      alert = errorAlert;
    } else {
      if (ae.kind == 2002) {
        Network.setBlocked(true);
      }
      if (ae.showWarning) {
        alert = new Alert(Lang.get("P3"), 
          ae.getMessage(), null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        StatusView.close();

        if (Network.isBlocked())
          ProfileStore.showAlert(alert);
        else {
          ProfileStore.replaceWithAlert(alert);
        }
      }
    }
    return alert;
  }

  private static boolean hasExtendedText(int code) {
    switch (code) {
    case 230:
      return true;
    }
    return false;
  }
}
