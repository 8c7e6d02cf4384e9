/*
 * Writes a node tree to a UTF-8 text file, one line per node in depth-first pre-order, with one
 * tab of indent per level below the root.
 */
package com.telrerel.parser.java;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringUtils;

public class TreeWriter 
{
	public TreeWriter(String outputTreeFilePath)
	{
		mPath = outputTreeFilePath;
	}
		
	public void writeTree(ContainerNode root) throws IOException
	{
		// Each call creates or overwrites the file, and the writer is kept in a field that the
		// recursive helpers share.
		mWriter = new BufferedWriter(
			new OutputStreamWriter(new FileOutputStream(mPath), "UTF-8"));

		try
		{
			//traverse tree, writing in place
			writeNode(root, 0);
		}
		finally
		{
			// Closing flushes the buffer even when traversal throws, leaving a partial file.
			mWriter.close();
		}
	}
	
	private void writeNode(TreeNode node, int nodeLevel) throws IOException
	{
		writeNodeDescription(node, nodeLevel);

		if (!(node instanceof ContainerNode))
			return;
		
		for (int childIndex = 0; childIndex < node.getChildrenCount(); childIndex++)
		{
			TreeNode child = node.getChild(childIndex);
			writeNode(child, nodeLevel + 1);
		}
	}

	private void writeNodeDescription(TreeNode node, int nodeLevel)
		throws IOException
	{
		// A node at level 2 with description "x" becomes "\t\tx\n", always ending in "\n" whatever
		// the platform.
		String strFormat = String.format(LINE_FORMAT,
			StringUtils.repeat(IDENT_STR, nodeLevel),
			node.getDescription());
		
		mWriter.write(strFormat);
	}	
	
	private final String IDENT_STR = "\t";
	private final String LINE_FORMAT = "%s%s\n";
	
	private BufferedWriter mWriter;
	private String mPath;
}
