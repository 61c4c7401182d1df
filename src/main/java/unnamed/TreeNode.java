package unnamed;

import java.util.Vector;

/**
 * The child vector is created on first insert. Until then the count is 0, and getChild/removeChild
 * throw.
 */
public final class TreeNode {
  public Object data       = null;
  protected Vector children = null;
  protected boolean expanded        = false;
  protected int depth      = 0;

  protected TreeNode(Object data) {
    this.data = data;
  }

  protected final void clearChildren() {
    if (this.children != null)
      this.children.removeAllElements();
  }

  public final boolean isExpanded() {
    return this.expanded;
  }

  public final int getChildCount() {
    return this.children == null ? 0 : this.children.size();
  }

  public final TreeNode getChild(int index) {
    return (TreeNode)this.children.elementAt(index);
  }

  protected final TreeNode addChild(TreeNode child) {
    if (this.children == null)
      this.children = new Vector();
    this.children.addElement(child);
    return child;
  }

  protected final void insertChild(TreeNode child, int index) {
    if (this.children == null)
      this.children = new Vector();
    this.children.insertElementAt(child, index);
  }

  protected final void removeChild(int index) {
    this.children.removeElementAt(index);
  }

  protected final int indexOfChild(TreeNode child) {
    if (this.children == null) {
      return -1;
    }
    int count = getChildCount();
    for (int i = 0; i < count; i++)
      if (getChild(i) == child) {
        return i;
      }
    return -1;
  }

  // Binary search for the position at which node keeps vNodes sorted
  private static int findInsertIndex(Vector vNodes, TreeNode node, AccountManager sorter) {
    int size;
    if ((size = vNodes.size()) == 0) {
      return 0;
    }
    int fr = 0;
    int to = size - 1;
    int fromDir = AccountManager.compare(node, (TreeNode)vNodes.elementAt(fr));
    int toDir   = AccountManager.compare(node, (TreeNode)vNodes.elementAt(to));

    // Early exits: a node before the first element goes to 0, and a node after the last goes to
    // size.
    if (fromDir < 0) {
      return 0;
    }
    if (toDir > 0) {
      return size;
    }
    do
    {
      int piv = (fr + to) / 2;
      int pivDir;
      // Keeps the node between fr and to while halving the range, until they are adjacent.
      if ((((pivDir = AccountManager.compare(node, (TreeNode)vNodes.elementAt(piv))) <= 0) && (toDir >= 0)) || (
        (pivDir >= 0) && (toDir <= 0))) {
        fr = piv;
        fromDir = pivDir;
      } else {
        to = piv;
        toDir = pivDir;
      }
    }
    while (to - fr > 1);

    // fromDir < 0 means the node sorts before fr, so it goes at fr; otherwise it goes after fr, at
    // to.
    if (fromDir < 0) {
      return fr;
    }
    return to;
  }

  /**
   * Insertion sort using binary search: O(n log n) comparisons but O(n²) element moves.
   */
  protected final void sortChildren(AccountManager sorter) {
    Vector sorted = new Vector();
    int indexInsert;
    if (this.children == null) {
      return;
    }
    int tn = this.children.size();
    for (int i = 0; i < tn; i++) {
      TreeNode node = (TreeNode)this.children.elementAt(i);

      indexInsert = findInsertIndex(sorted, node, sorter);
      sorted.insertElementAt(node, indexInsert);
    }
    // Replaces the vector, so any reference to the old one keeps the old order.
    this.children = sorted;
  }
}
