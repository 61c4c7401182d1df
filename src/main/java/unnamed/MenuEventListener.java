package unnamed;

public interface MenuEventListener {
  void onSelectionChanged(MenuScreen screen);

  // type: 1 press, 2 release
  void onKeyEvent(MenuScreen screen, int keyCode, int type);

  void onSelect(MenuScreen screen);
}
