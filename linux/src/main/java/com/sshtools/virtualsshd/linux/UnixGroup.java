/*
 * Parses one /etc/group line of the form name:password:gid:members into a Principal. The password
 * field is ignored, and a missing or non-numeric gid makes the constructor throw.
 */
package com.sshtools.virtualsshd.linux;

import java.io.Serializable;
import java.security.Principal;
import java.util.Arrays;

public class UnixGroup implements Principal, Serializable {

	private static final long serialVersionUID = -4043552312090539513L;
	private String name;
	private int gid;
	private String[] members = new String[0];

	public UnixGroup(String line) {
		String[] args = line.split(":");
		name = args[0];
		gid = Integer.parseInt(args[2]);

		// String.split drops trailing empty fields, so "adm:x:4:" yields three parts and members
		// stays empty, while "adm:x:4:root,daemon" gives two members.
		if (args.length > 3) {
			members = args[3].split(",");
		}
	}

	public int getGid() {
		return gid;
	}

	public String[] getMembers() {
		return members;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "UnixGroup [name=" + name + ", gid=" + gid + ", members="
				+ Arrays.toString(members) + "]";
	}
	
	public boolean containsMember(String name) {
		return Arrays.asList(members).contains(name);
	}
}
