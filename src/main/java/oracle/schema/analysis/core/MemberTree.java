/*
 * Holds the same hierarchy logic as EssbaseMemberTree: the constructor creates the root Member,
 * add places or moves names through the quote-insensitive, descendants-first find, and disconnect
 * cuts a moved member from its old parent. The tree renders as indented text, parent-to-children
 * pairs or leaf names, and here the leaf listing can start from any member.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.List;

import oracle.schema.analysis.util.Pair;

public class MemberTree {
	private Member root = null;

	public Member getRoot(){
		return root;
	}

	public MemberTree(String name){
		this.root = new Member();
		root.setName(name);
	}

	public Member find(String name) throws Exception {
		return find(name, root);
	}

	public Member find(String name, Member top) throws Exception{
		return find(name, top, 0);
	}
	/**
	 * depth counts the levels below the starting member; the throw stops recursion in a hierarchy
	 * deeper than 256 levels.
	 */
	public Member find(String name, Member top, int depth) throws Exception{
		if(depth > 255) {
			throw new Exception("Invalid hierarchy structure");
		}
		depth++;

		for (Member t : top.getMember()) {
			if((t = find(name, t, depth)) != null) {
				return t;
			}
		}
		if(equalStripQuotes(top.getName(), name)){
			return top;
		}
		return null;
	}

	private boolean equalStripQuotes(String name1, String name2) {
		if(name1 == null || name2 == null) {
			return false;
		}
		return name1.replace("\"", "").equals(name2.replace("\"", ""));
	}

	/**
	 * Example: with R holding A and B, add("A", "B") finds A outside B's subtree, cuts it from R,
	 * appends it under B and returns A.
	 */
	public Member add(String name, String parrent) throws Exception{
		Member par = find(parrent);
		if(par == null){
			par = new Member();
			par.setName(parrent);
			root.getMember().add(par);
		}
		if(!name.equals(parrent)) {
			Member child = find(name, par);
			if(child == null) {
				child = find(name);
				if (child == null) {
					child = new Member();
					child.setName(name);
				}else{
					disconnect(child);
				}
				par.getMember().add(child);
			}
		}
		return find(name, par);
	}

	/**
	 * Null names are skipped; every other name goes under the same parent in list order, and a
	 * null list does nothing.
	 */
	public void add(ArrayList<String> names, String parrent) throws Exception {
		if(names == null) {
			return;
		}
		for(String name: names){
			if(name == null){
				continue;
			}
			add(name, parrent);
		}
	}

	private boolean disconnect(Member child){
		return disconnect(child, root);
	}

	/**
	 * Stops at the first child list holding this exact object, searched depth-first from top, and
	 * reports whether one was found.
	 */
	private boolean disconnect(Member child, Member top) {
		List<Member> members = top.getMember();
		if(members.contains(child)){
			members.remove(child);
			return true;
		}
		for(Member t: members){
			if(disconnect(child, t)){
				return true;
			}
		}
		return false;
	}

	public List<Member> getMembers(){
		return root.getMember();
	}

	/**
	 * Each level adds one leading space: R, A under R and B under A print as R, then space A, then
	 * two spaces and B.
	 */
	public String toString(){
		if(root == null) {
			return "";
		}
		return root.getName() + "\n" + toString(root, " ");
	}

	private String toString(Member top, String indent) {
		String str = "";
		if(top == null) {
			return "";
		}
		for(Member t: top.getMember()){
			if(t == null) {
				continue;
			}
			str += (indent + t.getName() + "\n" + toString(t, indent+" "));
		}
		return str;
	}

	public ArrayList<Pair<String, ArrayList<String>>> toParentChildren(Member top) {
		ArrayList<Pair<String, ArrayList<String>>>parentChildrenLists = new ArrayList<>();
		ArrayList<String> children = new ArrayList<>();
		if(top == null) {
			return null;
		}
		String parent = top.getName();
		for(Member t: top.getMember()){
			if(t == null) {
				continue;
			}
			children.add(t.getName());
			if(t.getMember()!=null && !t.getMember().isEmpty()){
				ArrayList<Pair<String, ArrayList<String>>> parentChildrenList = this.toParentChildren(t);
				// Appending at the end keeps earlier children's pairs ahead of later ones, all
				// after top's own pair.
				parentChildrenLists.addAll(parentChildrenLists.size(), parentChildrenList);
			}
		}
		Pair<String, ArrayList<String>> parentChildren = new Pair<>(parent, children);
		ArrayList<Pair<String, ArrayList<String>>> parentChildrenList = new ArrayList<>();
		parentChildrenList.add(parentChildren);
		parentChildrenList.addAll(parentChildrenLists);
		return parentChildrenList;
	}

	/**
	 * A member with children contributes only its descendants' leaf names, never its own.
	 */
	public ArrayList<String> toStringArray (Member top) {
		ArrayList<String> array = new ArrayList<>();

		for(Member t: top.getMember()){
			if(t == null) {
				continue;
			}
			if(t.getMember()!=null && !t.getMember().isEmpty()){
				array.addAll(toStringArray(t));
			}else{
				array.add(t.getName());
			}
		}
		return array;
	}
	public ArrayList<String> toStringArray () {
		return toStringArray(root);
	}
}
