/*
 * Lets a tree node be asked for a child by name; DatasetNode answers with its case-insensitive
 * lookup.
 */
package com.elvanix.apps.bearing;

public interface TreeNode {
	TreeNode findChild(String subnodeName);
}
