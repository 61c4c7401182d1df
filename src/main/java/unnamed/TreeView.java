package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class TreeView extends MenuScreen { public TreeNode root = new TreeNode(null);
  
  
  private Vector flatNodes;
  
  private boolean dirty = false;
  
  public int indent = 6;
  public boolean showIcons = true;
  
  private boolean collapsing = true;
  
  private int rowHeight;
  
  public AccountManager sorter;
  private TreeNode pendingSelection;
  
  private TreeNode getNodeAt(int index)
  {
    return (TreeNode)flatNodes.elementAt(index);
  }
  
  private void rebuildIfDirty() {
    if ((dirty) || (flatNodes == null)) {
      rebuildNodes();
    }
  }
  
  public TreeView() {
    super(null);
    root.expanded = true;
    rowHeight = getLineHeight();
    pendingSelection = null;
    collapsing = false;
  }
  
  public final TreeNode getSelectedNode()
  {
    if ((getSelected() < 0) || (getSelected() >= flatNodes.size()))
    {
      return null;
    }
    return getNodeAt(getSelected());
  }
  
  public final void setSelected(TreeNode node)
  {
    if (isPaused()) {
      pendingSelection = node;
      return;
    }
    
    rebuildIfDirty();
    
    if (getSelectedNode() == node) {
      return;
    }
    int size = flatNodes.size();
    for (int i = 0; i < size; i++) {
      if (getNodeAt(i) == node) {
        setSelectedIndex(i);
        return;
      }
    }
    Vector ancestors = new Vector();
    int count = 0;
    collectAncestors(ancestors, root, node);
    if ((count = ancestors.size()) != 0)
    {
      for (int i = 0; i < count; i++) {
        ((TreeNode)ancestors.elementAt(i)).expanded = true;
      }
      rebuildNodes();
      setSelected(node);
      dirty = true;
      requestRepaint();
    }
  }
  
  private boolean collectAncestors(Vector out, TreeNode parent, TreeNode target)
  {
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      TreeNode child = parent.getChild(i);
      if (child == target) {
        return true;
      }
      if (collectAncestors(out, child, target)) {
        out.addElement(child);
        return true;
      }
    }
    return false;
  }
  
  protected final boolean handleSelect()
  {
    TreeNode node = getSelectedNode();
    if (node == null)
      return false;
    if (!collapsing) {
      dispatchCommand(findCommand(Command.OK));
      return true;
    }
    
    if (node.getChildCount() == 0)
      return false;
    node.expanded = (!node.expanded);
    rebuildNodes();
    requestRepaint();
    return false;
  }
  
  protected final boolean onItemTapped(int x)
  {
    TreeNode node = getSelectedNode();
    if (node == null)
      return false;
    if (node.getChildCount() > 0) {
      int w = 3 * getLineHeight() / 2;
      if (x < w + node.depth * indent) {
        handleSelect();
        return true;
      }
    }
    return false;
  }
  
  protected final int getItemCount()
  {
    rebuildIfDirty();
    return flatNodes.size();
  }
  
  private void rebuildNodes() {
    dirty = false;
    if (flatNodes == null)
      flatNodes = new Vector();
    flatNodes.removeAllElements();
    
    int count = root.getChildCount();
    
    for (int i = 0; i < count; i++) {
      TreeNode kid = root.getChild(i);
      flattenNode(kid, 0);
    }
    onShow();
  }
  
  private void flattenNode(TreeNode node, int depth) {
    flatNodes.addElement(node);
    node.depth = depth;
    
    if (!node.isExpanded()) {
      return;
    }
    int count = node.getChildCount();
    
    for (int i = 0; i < count; i++) {
      TreeNode kid = node.getChild(i);
      flattenNode(kid, depth + 1);
    }
  }
  
  protected final void fillCell(int index, CellContent dst)
  {
    rebuildIfDirty();
    
    TreeNode node = getNodeAt(index);
    
    AccountManager.decorate(node, dst);
    dst.offsetX = (node.depth * indent);
    
    if ((!showIcons) || (node.getChildCount() == 0)) {
      return;
    }
    dst.offsetX += 3 * rowHeight / 4;
  }
  
  public final void paintItem(Graphics g, int item, int x, int y, int right, int bottom, int action)
  {
    rebuildIfDirty();
    
    super.paintItem(g, item, x, y, right, bottom, action);
    if (!showIcons) {
      return;
    }
    TreeNode node = getNodeAt(item);
    x += node.depth * indent;
    
    int h = bottom - y;
    int size = 2 * h / 3;
    if (size < 7)
      size = 7;
    if (size % 2 == 0) {
      size--;
    }
    if (node.getChildCount() == 0) {
      return;
    }
    int px = x;
    int py = (y + bottom - size) / 2;
    
    int origColor = g.getColor();
    g.setColor(8421504);
    g.drawRect(px, py, size - 1, size - 1);
    int centerX = px + size / 2;
    int centerY = py + size / 2;
    
    g.drawLine(px + 2, centerY, px + size - 3, centerY);
    
    if (!node.isExpanded())
    {
      g.drawLine(centerX, py + 2, centerX, py + size - 3);
    }
    
    g.setColor(origColor);
  }
  
  public final TreeNode addChild(TreeNode parent, Object con) {
    TreeNode entry;
    if (parent == null)
      parent = root;
    parent.addChild(entry = new TreeNode(con));
    dirty = true;
    
    requestRepaint();
    return entry;
  }
  
  private TreeNode findParentOf(TreeNode parent, TreeNode target)
  {
    if (parent.indexOfChild(target) != -1) {
      return parent;
    }
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      TreeNode child = parent.getChild(i);
      TreeNode retval;
      if ((retval = findParentOf(child, target)) != null) {
        return retval;
      }
    }
    return null;
  }
  
  public final boolean removeNode(TreeNode delme) {
    saveSelection();
    
    TreeNode parent = findParentOf(root, delme);
    if (parent == null) {
      return false;
    }
    int idx = parent.indexOfChild(delme);
    if (idx == -1) {
      return false;
    }
    parent.removeChild(idx);
    
    onShow();
    dirty = true;
    
    requestRepaint();
    
    restoreSelection();
    return true;
  }
  
  public final void sort(TreeNode parent) {
    saveSelection();
    
    if (parent == null)
      parent = root;
    parent.sortChildren(sorter);
    if (parent.isExpanded()) {
      dirty = true;
      requestRepaint();
    }
    
    restoreSelection();
  }
  
  public final void insertNode(TreeNode parent, TreeNode node, int index) {
    if (parent == null)
      parent = root;
    saveSelection();
    parent.insertChild(node, index);
    if (parent.isExpanded()) {
      dirty = true;
      requestRepaint();
    }
    
    restoreSelection();
  }
  
  public final void removeChildAt(TreeNode parent, int index) {
    if (parent == null)
      parent = root;
    saveSelection();
    parent.children.removeElementAt(index);
    if (parent.isExpanded()) {
      dirty = true;
      requestRepaint();
    }
    
    restoreSelection();
  }
  
  public static int indexInParent(TreeNode parent, TreeNode node)
  {
    if (parent.children == null)
      return -1;
    return parent.children.indexOf(node);
  }
  
  public final void setExpanded(TreeNode entry, boolean enable) {
    if (entry.expanded == enable) {
      return;
    }
    entry.expanded = enable;
    dirty = true;
    requestRepaint();
  }
  
  public final void reload() {
    root.clearChildren();
    
    rebuildNodes();
    onShow();
    
    clampScroll();
    
    requestRepaint();
  }
  
  private void saveSelection() {
    pendingSelection = getSelectedNode();
  }
  
  protected final void onResume() {
    restoreSelection();
  }
  
  private void restoreSelection() {
    if (isPaused()) {
      return;
    }
    setSelected(pendingSelection);
    pendingSelection = null;
  }
}
