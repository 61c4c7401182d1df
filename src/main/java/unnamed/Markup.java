package unnamed;

final class Markup {
  static void apply(PagedText view, String text, int font, int color, int group) {
    view.addText(text, color, font, group);
  }
}
