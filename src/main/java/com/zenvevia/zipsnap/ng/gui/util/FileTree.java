/*
 * Builds a tree of paths reported one at a time. Each add call turns a path into growing prefixes
 * led by a type label, then walks down from the root, reusing any child whose text matches and
 * creating the rest; attributes are appended to the last node's text only. setStatus drives the
 * cycle: RUNNING installs a disabled "Loading..." root and resets the item count, add calls fill
 * it, and READY or EMPTY finishes it. A right-click popup offers expand-all and, when
 * fileTreeFrame is set, opening that frame through the gui's window manager.
 */
package com.zenvevia.zipsnap.ng.gui.util;

import com.zenvevia.zipsnap.ng.Main;
import com.zenvevia.zipsnap.ng.gui.GUI;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*
 * This class creates a custom JTree that adds/manages the items as they are found.
 * It places each item under its parent directories and checks whether
 * a directory or a file has already been added or not.
 * It also handles the max number of items to be shown.
 */
public class FileTree extends JPanel implements Cloneable {
	
	private static final long serialVersionUID = -1358737371001808688L;
	public enum status {RUNNING, READY, EMPTY};
	private DefaultMutableTreeNode rootNode;
	private DefaultTreeModel treeModel;
	private JTree tree;
	private String loadingLabel = "Loading...";
	private String emptyLabel = "No items need to be saved/restored/purged";
	/**
	 * When non-null, the popup gains an entry that shows this frame.
	 */
	public FileTreeFrame fileTreeFrame = null;
	/**
	 * Items passed to add since the last RUNNING or EMPTY status, including those dropped over the
	 * limit.
	 */
	private int count = 0;

	public FileTree(GUI gui) {
		super(new GridLayout(1, 0));
		rootNode = new DefaultMutableTreeNode(loadingLabel);
		treeModel = new DefaultTreeModel(rootNode);
		tree = new JTree(treeModel);
		tree.setEditable(false);
		tree.setShowsRootHandles(true);
		// Disabled until setStatus(READY).
		tree.setEnabled(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(tree);
		add(scrollPane);
		
		// right click
		MouseAdapter ma = new MouseAdapter() {
			private void myPopupEvent(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				JTree tree = (JTree)e.getSource();
				// Null when the click hits no row, and then no menu is shown.
				TreePath path = tree.getPathForLocation(x, y);
				if (path == null)
					return;

				// Selects the row under the pointer so the menu visibly applies to it.
				tree.setSelectionPath(path);			

				JPopupMenu popup = new JPopupMenu();
				JMenuItem menuItem;
				menuItem = new JMenuItem("Expand All");
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						expandAll(path);
					}
				});
				popup.add(menuItem);
				
				if (fileTreeFrame != null) {
					popup.add(new JSeparator());
					menuItem = new JMenuItem("Open in a new window");
					menuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							gui.windowsManager.show(fileTreeFrame);
						}
					});
					popup.add(menuItem);
				}

				popup.show(tree, x, y);
			}
			// The popup trigger can come on press or on release, depending on the platform, so
			// both are checked.
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					myPopupEvent(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					myPopupEvent(e);
				}
			}
		};
		tree.addMouseListener(ma);
	}	
	
	/* Add a new item to the Tree */
	public void add(String[] item) {
		// Expects at least three elements: type, path, attributes. With separator "/",
		// {"F","/a/b"," x"} splits into "", "a", "b" and gives nodes F, "", /a, /a/b, with the
		// last shown as "/a/b x".
		ArrayList<String> nodes = new ArrayList<String>();
		count++; // every item is counted so the overflow message is added only once
		// With a limit of 3, items 1 and 2 are added, item 3 is replaced by the overflow message
		// directly under the root, and later items are dropped.
		if (count < Main.settings.fileTreeMaxItems) {
			String type = item[0];
			String path = item[1];
			String attrs = item[2];
			nodes.add(type);
			String[] dirs = path.split(Pattern.quote(File.separator));  
			String prev = "";
			for (int i=0;i<dirs.length;i++) {
				if (i == 0) 
					nodes.add(dirs[i]);
				else 
					nodes.add(prev+File.separator+dirs[i]);
				// Keeping the full prefix makes each node hold the whole path to its level, not
				// only the segment name.
				prev = nodes.get(nodes.size()-1);
			}
			add((DefaultMutableTreeNode) treeModel.getRoot(), nodes, 0, attrs);
		}
		else if (count == Main.settings.fileTreeMaxItems) {
			nodes.add("...the number of items exceeds the configured "+Main.settings.fileTreeMaxItems+", the output will be suppressed...");
			add((DefaultMutableTreeNode) treeModel.getRoot(), nodes, 0, "");
		}
		
	}
	
	/**
	 * Recursive descent, where offset indexes nodes; it stops once offset reaches the list size.
	 */
	private void add(DefaultMutableTreeNode node, ArrayList<String> nodes, int offset, String attrs) {	
		if (offset < nodes.size()) {
			// With no children there is nothing to match, so the rest of the chain is created
			// here.
			if (node.getChildCount() == 0) { // it means that we are over a leaf
				addNewNode(node, nodes, offset, attrs);
			}
			else {
				boolean found = false;
				for (int i=0;i<node.getChildCount();i++) {
					DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) node.getChildAt(i);
					
					// Matches on getNodeName, so at the last level the attributes count: the same
					// path with other attributes becomes a sibling. The first match wins.
					if (((String) thisNode.getUserObject()).equals(getNodeName(nodes, offset, attrs))) {
						found = true;
						add(thisNode, nodes, offset+1, attrs);
						break;
					}
				}
				if (!found)
					addNewNode(node, nodes, offset, attrs);
			}
		}
	}
	
	private void addNewNode(DefaultMutableTreeNode node, ArrayList<String> nodes, int offset, String attrs) {
		// insertNodeInto notifies the model's listeners so the view updates; the recursion then
		// builds the remaining levels under this childless node.
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(getNodeName(nodes, offset, attrs));
		treeModel.insertNodeInto(newNode, node, node.getChildCount());
		add(newNode, nodes, offset+1, attrs);
		repaint();
	}
	
	/**
	 * Only the last element gets the attributes appended.
	 */
	private String getNodeName(ArrayList<String> nodes, int offset, String attrs) {
		if (offset == nodes.size()-1)
			return nodes.get(offset) + attrs;
		return nodes.get(offset);
	}
	
	/**
	 * Recurses over every descendant of the clicked node, expanding each node that has children
	 * before descending into them; leaves are left alone.
	 */
	private void expandAll(TreePath parent) {
	    // Get the reference to the last element of the path
	    TreeNode node = (TreeNode) parent.getLastPathComponent();
	 
	    // Expand the node and, recursively, all its children
	    if (node.getChildCount() >= 0) {
	        for (Enumeration<TreeNode> e=node.children(); e.hasMoreElements(); ) {
	            TreeNode n = e.nextElement();
	            TreePath path = parent.pathByAddingChild(n);
	            tree.expandPath(parent);
	            expandAll(path);
	        }
	    }
	}

	public void setStatus(status status) {
		if (status == status.RUNNING) {
			count = 0;
			// A new model drops all old nodes at once, and resetting count makes the limit apply
			// per run.
			rootNode = new DefaultMutableTreeNode(loadingLabel);
			treeModel = new DefaultTreeModel(rootNode);
			tree.setModel(treeModel);
			tree.setEnabled(false);
			tree.setRootVisible(true);
			treeModel.reload();
		}
		else if (status == status.READY) {
			// After EMPTY, READY keeps the empty message visible and the tree disabled.
			if (((DefaultMutableTreeNode) treeModel.getRoot()).getUserObject().equals(emptyLabel)) {
				return; // the status has been already set before (to empty)
			}
			// The root is hidden next, so it is expanded first to keep its first level visible.
			tree.expandPath(new TreePath(rootNode.getPath()));
			tree.setEnabled(true);
			tree.setRootVisible(false);
			treeModel.reload();
		}
		else if (status == status.EMPTY) {
			// Relabels the current root in place without removing its children.
			count = 0;
			((DefaultMutableTreeNode) treeModel.getRoot()).setUserObject(emptyLabel);
			tree.setRootVisible(true);
			tree.setEnabled(false);
			treeModel.reload();
		}
	}
}
