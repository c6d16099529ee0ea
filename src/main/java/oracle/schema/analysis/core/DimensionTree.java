/*
 * Holds a tree of dimension names under a named root, with lookups done by depth-first search on
 * names. add hangs a node under its parent, first attaching an unknown parent directly below the
 * root.
 */
package oracle.schema.analysis.core;

public class DimensionTree {
	private DimensionTreeNode root = null;

	DimensionTree(String name) {
		root = new DimensionTreeNode(name);
	}

	public DimensionTreeNode find(String name) {

		return find(name, root);
	}

	/**
	 * Searches depth-first from top and returns the first node whose data equals name, or null.
	 */
	public DimensionTreeNode find(String name, DimensionTreeNode top) {
		if (top.getData().equals(name))
			return top;
		for (DimensionTreeNode t : top.getChildren()) {
			DimensionTreeNode found = find(name, t);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * With name equal to parrent, nothing is added and the parent node is returned. Repeating a
	 * name adds another child, and the earliest match below the parent is returned.
	 */
	public DimensionTreeNode add(String name, String parrent) {
		DimensionTreeNode par = find(parrent);
		if (par == null) {
			root.addChild(parrent);
			par = find(parrent);
		}
		if (!name.equals(parrent))
			par.addChild(name);
		return find(name, par);
	}

	@Override
	public String toString() {
		if (root == null)
			return "";
		return root.getData() + "\n" + toString(root, " ");
	}

	/**
	 * Lists every node below top, one per line, adding one space of indent per level.
	 */
	public String toString(DimensionTreeNode top, String indent) {
		String str = "";
		if (top == null)
			return "";
		for (DimensionTreeNode t : top.getChildren()) {
			if (t == null)
				continue;
			str += indent + t.getData() + "\n" + toString(t, indent + " ");
		}
		return str;
	}
}
