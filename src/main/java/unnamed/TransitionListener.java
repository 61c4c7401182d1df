package unnamed;

public interface TransitionListener {
  void onVisibilityChanged(boolean visible);
}
