/*
 * Draws a folder tree as a list of fixed-height rows in a custom Android view, and maps touched
 * rows back to files. setRootFolder builds a root FileNode. Each node lists its folder's contents
 * from disk only when first needed and caches how many visible rows its subtree takes. onDraw and
 * onMeasure walk the expanded nodes depth-first, and indexOfPoint turns a y coordinate into a row
 * number. onFilePositionClick and indexToFilePath resolve that row number with the same
 * depth-first numbering. Toggling a folder clears the cached counts on that node and its
 * ancestors, so the next layout pass recounts.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;
import com.bn.nook.util.ReaderUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FileStructureView extends View implements OnFilePositionClickListener {
	private static final String TAG = "FileStructureView";
	private static final boolean TRACE = false;

	private static final int PADDING_LEFT = 18;
	private static final int PADDING_TOP = 18;
	private static final int PADDING_RIGHT = 18;
	private static final int PADDING_BOTTOM = 18;
	private static final int ARROW_FOLDER_GAP = 10;
	private static final int ICON_TEXT_GAP = 10;

	/**
	 * Every row has this height, so drawing, measuring and hit testing all multiply or divide by
	 * this one value to stay in step.
	 */
	private static final int ROW_HEIGHT = 38; // in pixel
	private static final int DIR_TEXT_SIZE = 22; // in pixel
	private static final int DIR_TEXT_COLOR = 0xFF374A52;
	private static final int FILE_TEXT_SIZE = 18; // in pixel
	private static final int FILE_TEXT_COLOR = 0xFF374A52;
	private static final int UNSUPPORTED_FILE_TEXT_COLOR = 0xFF9F9F9F;
	private static final int SELECTION_BG_COLOR = 0xFF8FD2E0;
	private static final int ROW_DARK_BG_COLOR = 0xFFF2F8FD;
	private static final int ROW_LIGHT_BG_COLOR = 0xFFFFFFFF;
	private static final int DIR_ICON_OFFSET_TOP = 13;
	private static final int FILE_ICON_OFFSET_TOP = 11;

	/**
	 * The paints and icons are static, so every instance of the view shares them; the static block
	 * below sets up the paints once.
	 */
	private static Paint dirPaint; // text paint for directory nodes
	private static Paint filePaint; // text paint for supported file nodes
	private static Paint unsupportedFilePaint; // text paint for unsupported
												// file nodes

	private static Paint selectionBgPaint;
	private static Paint rowDarkBgPaint;
	private static Paint rowLightBgPaint;

	/**
	 * The first constructor to run loads these drawables, guarded by dirIcon == null; their
	 * intrinsic sizes set the width of the icon column used in layout.
	 */
	private static Drawable dirIcon;
	private static int dirIconWidth;
	private static int dirIconHeight;

	private static Drawable fileIcon;
	private static int fileIconWidth;
	private static int fileIconHeight;

	private static Drawable expandedIcon;
	private static Drawable collapsedIcon;
	/**
	 * These sizes come from the expanded arrow only and are also used when the collapsed arrow is
	 * drawn.
	 */
	private static int arrowIconWidth;
	private static int arrowIconHeight;

	private File rootFolder;
	private FileNode rootFolderNode;
	/**
	 * When true, the root row is not drawn and row numbers shift down by one, so the root's first
	 * child becomes row 0.
	 */
	private boolean rootFolderHidden;

	static {
		Typeface ascenderSans = Typeface.createFromFile("/system/fonts/AscenderSans.ttf");

		dirPaint = new Paint();
		dirPaint.setTextSize(DIR_TEXT_SIZE);
		dirPaint.setColor(DIR_TEXT_COLOR);
		dirPaint.setTypeface(ascenderSans);
		dirPaint.setAntiAlias(true);

		filePaint = new Paint();
		filePaint.setTextSize(FILE_TEXT_SIZE);
		filePaint.setColor(FILE_TEXT_COLOR);
		filePaint.setTypeface(ascenderSans);
		filePaint.setAntiAlias(true);

		unsupportedFilePaint = new Paint();
		unsupportedFilePaint.setTextSize(FILE_TEXT_SIZE);
		unsupportedFilePaint.setColor(UNSUPPORTED_FILE_TEXT_COLOR);
		unsupportedFilePaint.setTypeface(ascenderSans);
		unsupportedFilePaint.setAntiAlias(true);

		selectionBgPaint = new Paint();
		selectionBgPaint.setColor(SELECTION_BG_COLOR);

		rowDarkBgPaint = new Paint();
		rowDarkBgPaint.setColor(ROW_DARK_BG_COLOR);

		rowLightBgPaint = new Paint();
		rowLightBgPaint.setColor(ROW_LIGHT_BG_COLOR);
	}

	public FileStructureView(Context context) {
		super(context);

		if (dirIcon == null) {
			dirIcon = getResources().getDrawable(R.drawable.l_dir_icon);
			dirIconWidth = dirIcon.getIntrinsicWidth();
			dirIconHeight = dirIcon.getIntrinsicHeight();

			fileIcon = getResources().getDrawable(R.drawable.l_file_icon);
			fileIconWidth = fileIcon.getIntrinsicWidth();
			fileIconHeight = fileIcon.getIntrinsicHeight();

			expandedIcon = getResources().getDrawable(R.drawable.l_triangle_action_down);
			collapsedIcon = getResources().getDrawable(R.drawable.l_triangle_action_right);
			arrowIconWidth = expandedIcon.getIntrinsicWidth();
			arrowIconHeight = expandedIcon.getIntrinsicHeight();
		}

		setClickable(true);
	}

	public FileStructureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (dirIcon == null) {
			dirIcon = getResources().getDrawable(R.drawable.l_dir_icon);
			dirIconWidth = dirIcon.getIntrinsicWidth();
			dirIconHeight = dirIcon.getIntrinsicHeight();

			fileIcon = getResources().getDrawable(R.drawable.l_file_icon);
			fileIconWidth = fileIcon.getIntrinsicWidth();
			fileIconHeight = fileIcon.getIntrinsicHeight();

			expandedIcon = getResources().getDrawable(R.drawable.l_triangle_action_down);
			collapsedIcon = getResources().getDrawable(R.drawable.l_triangle_action_right);
			arrowIconWidth = expandedIcon.getIntrinsicWidth();
			arrowIconHeight = expandedIcon.getIntrinsicHeight();
		}

		setClickable(true);
	}

	public FileStructureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (dirIcon == null) {
			dirIcon = getResources().getDrawable(R.drawable.l_dir_icon);
			dirIconWidth = dirIcon.getIntrinsicWidth();
			dirIconHeight = dirIcon.getIntrinsicHeight();

			fileIcon = getResources().getDrawable(R.drawable.l_file_icon);
			fileIconWidth = fileIcon.getIntrinsicWidth();
			fileIconHeight = fileIcon.getIntrinsicHeight();

			expandedIcon = getResources().getDrawable(R.drawable.l_triangle_action_down);
			collapsedIcon = getResources().getDrawable(R.drawable.l_triangle_action_right);
			arrowIconWidth = expandedIcon.getIntrinsicWidth();
			arrowIconHeight = expandedIcon.getIntrinsicHeight();
		}

		setClickable(true);
	}

	public File getRootFolder() {
		return rootFolder;
	}

	/**
	 * Builds a fresh node tree, which throws away any expansion state from a previous root. The
	 * root starts expanded so its children show at once, and requestLayout is needed because the
	 * height depends on the number of visible rows.
	 */
	public void setRootFolder(File rootFolder, boolean hidden) {
		this.rootFolder = rootFolder;
		rootFolderNode = new FileNode(rootFolder);
		rootFolderHidden = hidden;
		rootFolderNode.expanded = true;

		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (rootFolderNode != null) {
			if (rootFolderHidden) {
				// With the root hidden, its children start at the top padding and column, with no
				// indent for a root icon.
				rootFolderNode.drawChildren(canvas, PADDING_LEFT, PADDING_TOP, 0);
			} else {
				rootFolderNode.draw(canvas, PADDING_LEFT, PADDING_TOP, 0);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is at least 600 px, which matches the 600 px row stripes that draw paints. The
		// height is one ROW_HEIGHT per visible row; for example, a shown root with three files
		// gives 18 + 18 + 4 * 38 = 188.
		setMeasuredDimension(Math.max(600, rootFolderNode.getMaxWidth() + PADDING_LEFT),
				PADDING_TOP + PADDING_BOTTOM + getRowCount() * ROW_HEIGHT);
	}

	private int getRowCount() {
		int count = rootFolderNode.getDisplayedSubTreeNodeCount();
		if (rootFolderHidden)
			count--;
		return count;
	}

	/**
	 * The row number the root would have; -1 when hidden, so the first child is numbered 0. Every
	 * index lookup starts from this value.
	 */
	private int getRootIndex() {
		return rootFolderHidden ? -1 : 0;
	}

	/**
	 * Only y is used. For example, y = 99 gives floor((99 - 18) / 38) = 2. The method returns -1
	 * above or below the rows.
	 */
	public int indexOfPoint(float x, float y) {
		int index = -1;
		if (y < PADDING_TOP || y > PADDING_TOP + getRowCount() * ROW_HEIGHT) {
			// Out of bounds
		} else {
			index = (int) Math.floor((y - PADDING_TOP) / ROW_HEIGHT);
			if (index <= 0) {
				index = 0;
			}
		}
		return index;
	}

	@Override
	public void onFilePositionClick(int position) {
		if (position >= 0) {
			LinkedList<FileNode> list = new LinkedList<FileNode>();
			boolean found = rootFolderNode.pathToNodeAtIndex(position, getRootIndex(), list);
			if (found) {
				FileNode node = list.removeLast();
				FileNode.lastTouchedNode = node;

				if(node.directory) {
					// An empty folder counts 1 row both before and after toggling, so no relayout
					// is needed in that case.
					int preToggleSubTreeNodeCount = node.getDisplayedSubTreeNodeCount();
					node.toggleExpanded();

					if (node.getDisplayedSubTreeNodeCount() != preToggleSubTreeNodeCount) {
						// Ancestors must recount their displayed sub trees
						for (FileNode fileNode : list) {
							// Zero marks the cached count as stale; the next
							// getDisplayedSubTreeNodeCount call recounts it from the children.
							fileNode.subTreeNodeCount = 0;
						}
						requestLayout();
					}
				}
			}
		}
	}

	@Override 
	public boolean isPositionDeletable(int position) {
		// The root row, when shown, is never reported as deletable.
		return position > getRootIndex();
	}

	/**
	 * Returns null when the index is outside the visible rows.
	 */
	public String indexToFilePath(int index) {
		FileNode foundNode =  rootFolderNode.nodeAtIndex(index, getRootIndex());
		return foundNode == null ? null : foundNode.filePath;
	}

	/**
	 * childCount == -1 means the folder has not been listed yet, width == -1 means the row has not
	 * been measured, and subTreeNodeCount == 0 means the count needs recomputing; once computed it
	 * is at least 1, because it includes this node.
	 */
	private static class FileNode {
		String fileName;
		String filePath;
		boolean directory;

		private volatile boolean expanded;
		private FileNode[] children;
		int childCount = -1;
		private int width = -1;
		private volatile int subTreeNodeCount; // including this

		/**
		 * This field is static, so it is shared by every tree and view; draw highlights the row
		 * that matches it.
		 */
		private static FileNode lastTouchedNode;

		FileNode(File f) {
			this.fileName = f.getName();
			this.filePath = f.getAbsolutePath();
			this.directory = f.isDirectory();
		}

		/**
		 * Lists entries through the library filter and sorts them with its comparator. Each child
		 * is a new node that is collapsed and not yet listed. When listFiles returns null (not a
		 * folder or an I/O error) or an empty array, only childCount is set to 0 and children is
		 * not assigned.
		 */
		synchronized void explore() {
			File[] list = new File(filePath).listFiles(LibraryViewHelper.FILTER_FILE_NAME);
			if (list != null && list.length > 0) {
				Arrays.sort(list, LibraryViewHelper.COMPARATOR_FILE_NAME);
				children = new FileNode[list.length];
				for (int index = 0; index < list.length; index++) {
					children[index] = new FileNode(list[index]);
				}
				childCount = list.length;
			} else {
				childCount = 0;
			}
		}

		/**
		 * Files report 0 without touching the disk. getText calls this for every folder it draws,
		 * so even a collapsed folder gets listed in order to show its count.
		 */
		synchronized int getChildCount() {
			if (childCount == -1) {
				if (this.directory)
					explore();
				else
					childCount = 0;
			}
			return childCount;
		}
		
		/**
		 * Collapsing drops the children, so expanding again reads the folder from disk anew. Only
		 * this node's cached count is reset here; onFilePositionClick resets the ancestors.
		 */
		synchronized void toggleExpanded() {
			if (!this.directory) {
				return;
			}
			if (expanded) {
				expanded = false;
				children = null;
				childCount = -1;
			} else {
				expanded = true;
				explore();
			}
			subTreeNodeCount = 0;
		}

		/**
		 * Rows are numbered depth-first: this node takes rootIndex, and each child's subtree takes
		 * the next getDisplayedSubTreeNodeCount numbers. For example, with the root at 0, child A
		 * expanded over two files, and then child B: A is 1, its files are 2 and 3, and B is 4. To
		 * find 4, the search skips A's range 1..3, advances to 1 + 3 = 4, and B matches.
		 */
		synchronized FileNode nodeAtIndex(int index, int rootIndex) {
			FileNode foundNode = null;
			if (index == rootIndex) {
				return this;
			}

			// Index outside this node's sub tree
			if (index < rootIndex || index > rootIndex + getDisplayedSubTreeNodeCount() - 1) {
				return foundNode;
			}

			// Search in children sub tree
			int rootIndexInParent = rootIndex + 1; // Starting point
			// A collapsed node counts 1 row, so the range check above has already returned for it
			// before its children could be searched.
			if (getChildCount() > 0) {
				for (FileNode cn : children) {
					foundNode = cn.nodeAtIndex(index, rootIndexInParent);
					if (foundNode != null)
						return foundNode;

					rootIndexInParent += cn.getDisplayedSubTreeNodeCount();
				}
			}

			// Should not reach here
			if (foundNode == null) {
				// This point is reached only if the cached counts disagree with the children. The
				// error is logged and null is returned instead of throwing.
				Log.e(TAG, "Exception at " + this.toString(),
						new RuntimeException("Failed to find node with index " + index + " under subtree with root index " + rootIndex));
			}
			return foundNode;
		}

		synchronized boolean pathToNodeAtIndex(int index, int rootIndex, List<FileNode> path) {
			if (index == rootIndex) {
				path.add(this);
				return true;
			}

			// Index outside this node's sub tree
			if (index < rootIndex || index > rootIndex + getDisplayedSubTreeNodeCount() - 1) {
				return false;
			}

			// Search in children sub tree
			path.add(this); // parent of a child
			int rootIndexInParent = rootIndex + 1; // Starting point
			if (getChildCount() > 0) {
				for (FileNode cn : children) {
					boolean found = cn.pathToNodeAtIndex(index, rootIndexInParent, path);
					if (found) {
						return true;
					}

					rootIndexInParent += cn.getDisplayedSubTreeNodeCount();
				}
			}

			// Should not reach here
			Log.e(TAG, "Exception at " + this.toString(),
					new RuntimeException("Failed to find node with index " + index + " under subtree with root index " + rootIndex));

			return false;
		}

		/**
		 * The count is 1 for this row plus the children's counts when expanded, so a collapsed or
		 * empty folder counts 1. The result is cached until it is reset to 0.
		 */
		synchronized int getDisplayedSubTreeNodeCount() {
			if (subTreeNodeCount == 0) {
				int count = 0;
				if (this.expanded && getChildCount() > 0) {
					for (FileNode cn : children) {
						count += cn.getDisplayedSubTreeNodeCount();
					}
				}
				subTreeNodeCount = count + 1;
			}
			return subTreeNodeCount;
		}

		/**
		 * Files whose format ReaderUtils does not support get the grey paint.
		 */
		Paint getPaint() {
			return directory ? dirPaint : ReaderUtils.isSupportedFormat(fileName) ? filePaint : unsupportedFilePaint;
		}

		int getIconWidth() {
			return directory ? arrowIconWidth + ARROW_FOLDER_GAP + dirIconWidth : fileIconWidth;
		}

		/**
		 * Cached after the first call. The text includes a folder's child count, for example
		 * "Books (3)", and the right padding is added.
		 */
		int getWidth() {
			if (width == -1) {
				width = getIconWidth() + ICON_TEXT_GAP + (int) getPaint().measureText(getText(-1));
				width += PADDING_RIGHT;
			}
			return width;
		}

		/**
		 * Children are offset by this node's icon width, and the result is the widest of this row
		 * and every expanded descendant's row.
		 */
		int getMaxWidth() {
			int width = getWidth();

			if (expanded && getChildCount() > 0) {
				int offset = getIconWidth();
				for (FileNode cn : children) {
					width = Math.max(width, offset + cn.getMaxWidth());
				}
			}

			return width;
		}

		String getText(int startIndex) {
			String str = fileName;
			if (directory) {
				str += " (" + getChildCount() + ")";
			}
			return str;
		}

		/**
		 * Row stripes alternate with the parity of the row index. The return value is the number
		 * of rows drawn, this one plus its visible subtree, which the caller uses to place the
		 * next sibling.
		 */
		int draw(Canvas canvas, int x, int y, int startIndex) {
			// Draw background
			canvas.drawRect(0, y, 600, y + ROW_HEIGHT, startIndex % 2 == 0 ? rowDarkBgPaint : rowLightBgPaint);
			if (this == lastTouchedNode) {
				canvas.drawRect(x - ARROW_FOLDER_GAP, y, x + this.getWidth(), y + ROW_HEIGHT, selectionBgPaint);
			}

			// Draw icons first
			drawIcon(canvas, x, y);

			Paint paint = getPaint();
			x += getIconWidth();
			x += ICON_TEXT_GAP;

			// Draw text vertically centered
			y += ROW_HEIGHT;
			// Puts the baseline half the spare height above the row bottom. For 22 px text, (38 -
			// 22) / 2 = 8, so a row at y = 18 gets its baseline at 56 - 8 = 48.
			int textY = (int) (y - ((float) ROW_HEIGHT - paint.getTextSize()) / 2);
			canvas.drawText(getText(startIndex), x, textY, paint);

			// Draw children subtree below this row, aligned with the text
			int countInSubTree = 1 + drawChildren(canvas, x, y, startIndex + 1);

			return countInSubTree;
		}

		void drawIcon(Canvas canvas, int x, int y) {
			if (directory) {
				Drawable arrowIcon = expanded ? expandedIcon : collapsedIcon;
				// The arrow is centred vertically, (ROW_HEIGHT - arrowIconHeight) / 2 below the
				// row top; the folder and file icons use fixed top offsets instead.
				arrowIcon.setBounds(x, y + (ROW_HEIGHT - arrowIconHeight) / 2, x + arrowIconWidth,
						y + arrowIconHeight + (ROW_HEIGHT - arrowIconHeight) / 2);
				arrowIcon.draw(canvas);
				x += arrowIconWidth + ARROW_FOLDER_GAP;
				y += DIR_ICON_OFFSET_TOP;
				dirIcon.setBounds(x, y, x + dirIconWidth, y + dirIconHeight);
				dirIcon.draw(canvas);
			} else {
				y += FILE_ICON_OFFSET_TOP;
				fileIcon.setBounds(x, y, x + fileIconWidth, y + fileIconHeight);

				fileIcon.draw(canvas);
			}
		}

		int drawChildren(Canvas canvas, int x, int y, int startingIndex) {
			int countInSubTree = 0;
			if (expanded && getChildCount() > 0) {
				for (FileNode cn : children) {
					// Each child is placed below the full visible subtree of the siblings before
					// it, and its index continues the count so the stripes keep alternating.
					countInSubTree += cn.draw(canvas, x, y + countInSubTree * ROW_HEIGHT, startingIndex + countInSubTree);
				}
			}

			return countInSubTree;
		}

		/**
		 * Visits this node and then its children, depth-first. getChildCount lists any folder not
		 * yet listed, even a collapsed one, so this reads the whole tree under this node from
		 * disk.
		 */
		void accept(FileNodeVisitor visitor) {
			visitor.visit(this);
			if (getChildCount() > 0) {
				for (FileNode cn : children) {
					cn.accept(visitor);
				}
			}
		}

		@Override
		public String toString() {
			// Used in the error logs of the index searches.
			return "FileNode [" + filePath + " children = " + childCount + " expanded=" + expanded + " subTreeNodeCount=" + subTreeNodeCount + "]";
		}
	}

	private interface FileNodeVisitor {
		void visit(FileNode node);
	}
}
