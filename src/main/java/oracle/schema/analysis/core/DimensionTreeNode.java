/*
 * Holds one tree node: its text, a list of children and a link to its parent. Each addChild
 * variant and addChildren sets the child's parent before adding it, so getParent matches the child
 * lists. getChildren returns the live list, so callers that add to it directly skip the parent
 * link.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.List;

public class DimensionTreeNode {
	private String data = null;
	private List<DimensionTreeNode> children = new ArrayList<DimensionTreeNode>();
	private DimensionTreeNode parent = null;

	public DimensionTreeNode(String data) {
		this.data = data;
	}

	public DimensionTreeNode(Integer data) {
		// Stores the number as its decimal text, so find compares it like any other name.
		this.data = data.toString();
	}

	public void addChild(DimensionTreeNode child) {
		child.setParent(this);
		this.children.add(child);
	}

	public void addChild(String data) {
		DimensionTreeNode newChild = new DimensionTreeNode(data);
		newChild.setParent(this);
		children.add(newChild);
	}

	public void addChild(Integer data) {
		DimensionTreeNode newChild = new DimensionTreeNode(data);
		newChild.setParent(this);
		children.add(newChild);
	}

	public void addChildren(List<DimensionTreeNode> children) {
		for (DimensionTreeNode t : children) {
			t.setParent(this);
		}
		this.children.addAll(children);
	}

	public List<DimensionTreeNode> getChildren() {
		return children;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Private so the parent link is only set while adding a child.
	 */
	private void setParent(DimensionTreeNode parent) {
		this.parent = parent;
	}

	public DimensionTreeNode getParent() {
		return parent;
	}

}
