/*
 * A named tree node whose child list is handed out live by getMember, so callers add and remove
 * children through it directly.
 */
package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.List;

public class Member {
	private String name;
	private List<Member> memberList = new ArrayList<Member>();
	public void setName(String name){
		this.name = name;
	}
	public List<Member> getMember(){
		return memberList;
	}
	public String getName(){
		return name;
	}
	/**
	 * Compares names only; two members with null names count as equal.
	 */
	public boolean equals(Member m){
		if (m == null){
			return false;
		}
		if(this.name != null && m.name != null) {
			return this.name.equals(m.name);
		}else if(this.name == null && m.name == null) {
			return true;
		}
		return false;
	}
}
