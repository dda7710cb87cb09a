/*
 * Arranges the children of an AWT container in a grid of cells. Components go to cells in the
 * order of the cells list, and a cell holding a nested TableLayout takes a run of consecutive
 * components, one per leaf cell inside it. Each sizing or layout call first appends rows until
 * every child has a cell. It then builds a Layout that measures the components and derives row
 * heights and column widths from each row's and column's Size rule. For layoutContainer, those
 * sizes are also scaled to the container before bounds are set. Text descriptions pass through
 * tokenize, LayoutDescriptor, RowDescriptor, CellDescriptor and Parameter, and the descriptor
 * constructor turns the result into the grid.
 */
package com.garderel.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

// A layout manager that arranges components in a grid of cells.  Cells
// may span several rows and columns, and a cell may hold a nested
// TableLayout.  Constraints can be given per component (through add()
// or setConstraints()) or per cell, and a layout can also be parsed
// from a textual description with parse().


public class TableLayout implements LayoutManager2
{
	// TableLayout must always have at least one row and one
	// column.  Defaults: nothing.

	private int			rows              = 0;
	private int			columns           = 0;
	/**
	 * Holds each distinct cell once. Its order is the order in which components are handed out,
	 * and a cell's index here is also its index into the sizes array built by Layout.
	 */
	private ArrayList<Cell>		cells             = new ArrayList<>();
	/**
	 * grid[r][c] is the cell covering that position, so a cell spanning 2 x 2 appears in four
	 * entries. The cell's own row and column give its top-left corner, and only that entry counts
	 * as its anchor.
	 */
	private Cell[][]		grid              = null;
	/**
	 * One Size rule per row and per column. The int constructor and addRow put the shared
	 * defaultSize in every entry, while the descriptor constructor uses null to mean not yet given
	 * until it fills in DONTCARE.
	 */
	private Size[]			rowSizes          = null;
	private Size[]			columnSizes       = null;

	// The cell that holds this layout when it is nested in another one.

	private Cell			containingCell    = null;

	// Public static final values for various TableLayout parameters.
	// Default: nothing

	public	final	static int	NONE              = 0;
	/**
	 * Fill modes read by doLayout; any value other than NONE, HORIZONTAL or VERTICAL fills both
	 * ways, like BOTH.
	 */
	public	final	static int	HORIZONTAL        = 1;
	public	final	static int	VERTICAL          = 2;
	public	final	static int	BOTH              = 3;
	/**
	 * CENTER and MIDDLE share 0, as do LEFT and TOP (1) and RIGHT and BOTTOM (2). One set of
	 * values therefore serves both axes, and anything unrecognised falls to centring.
	 */
	public	final	static int	CENTER            = 0;
	public	final	static int	MIDDLE            = 0;
	public	final	static int	LEFT              = 1;
	public	final	static int	RIGHT             = 2;
	public	final	static int	TOP               = 1;
	public	final	static int	BOTTOM            = 2;
	/**
	 * Row and column Size types as computeSizes applies them. TRACKLARGEST and DONTCARE take the
	 * largest single-span cell and TRACKSMALLEST the smallest. TRACKCOMPONENTAT takes the cell at
	 * a given column (for a row) or row (for a column), ABSOLUTE the value itself, and RELATIVE a
	 * percentage of the whole. TRACKTHIS copies another row or column. DONTCARE differs from
	 * TRACKLARGEST only in scale, where it is the first to gain or lose space.
	 */
	public	final	static int	TRACKLARGEST      = 0;
	public	final	static int	TRACKSMALLEST     = 1;
	public	final	static int	TRACKCOMPONENTAT  = 2;
	public	final	static int	ABSOLUTE          = 3;
	public	final	static int	RELATIVE          = 4;
	public	final	static int	DONTCARE          = 5;
	public	final	static int	TRACKTHIS         = 6;

	// Default constraints, and sizes. Default: fill = 3, size = 0

	public	final	static Constraints	defaultConstraints        = new Constraints(3, 0, 0, false);
	/**
	 * Type 0 is TRACKLARGEST. This single instance is placed in every row and column by the int
	 * constructor and by addRow.
	 */
	public	final	static Size		defaultSize               = new Size(0, 0);

	// Different kinds of layout sizes.

	public	final	static int	MINIMUM                   = 0;
	/**
	 * Selects which component size Layout reads: getMinimumSize, getPreferredSize or
	 * getMaximumSize.
	 */
	public	final	static int	PREFERRED                 = 1;
	public	final	static int	MAXIMUM                   = 2;

	// Parameter names used in the LayoutDescriptor class.

	protected	final	static String[]	PARAMETERS =
	{
		"width", "height", "fill", "halign", "valign", "rowspan", "colspan", "blank"
	};

	/**
	 * Indexes into PARAMETERS. Parameter stores the index of the name it matched, and
	 * CellDescriptor switches on it.
	 */
	protected	final	static int PWIDTH  = 0;
	protected	final	static int PHEIGHT = 1;
	protected	final	static int PFILL   = 2;
	protected	final	static int PHALIGN = 3;
	protected	final	static int PVALIGN = 4;
	protected	final	static int PROWSPAN= 5;
	protected	final	static int PCOLSPAN= 6;
	protected	final	static int PBLANK  = 7;

	// All TableLayouts have a map of constraints, which can be used for
	// quick and easy changes (ie runtime changes) for their components.
	// Default: it has none.

	private HashMap<Component, Constraints>	constraints       = new HashMap<>();

	// TableLayout is rather useless unless you have at least one row
	// and column.

	public TableLayout(int rows, int columns)
	{
		super();

		this.rows    = rows;
		this.columns = columns;
		grid         = new Cell[rows][columns];

		// Every position gets its own 1 x 1 cell, added to cells in row-major order. With 2
		// columns, the third component therefore lands in row 1, column 0.
		for (int r = 0; r != rows; r++)
		{
			for (int c = 0; c != columns; c++)
			{
				Cell t = new Cell(r, c);
				grid[r][c] = t;
				cells.add(t);
			}
		}
	
		// All rows and columns start as TRACKLARGEST through the shared defaultSize.
		rowSizes = new Size[rows];
		for (int r = 0; r != rows; r++) rowSizes[r] = defaultSize;

		columnSizes = new Size[columns];
		for (int c = 0; c != columns; c++) columnSizes[c] = defaultSize;
	}

	/**
	 * Builds a grid of the same shape with its own Cell objects, duplicating any nested layout.
	 * The Size objects and the component constraints map are taken over from the source rather
	 * than duplicated, and containingCell stays null.
	 */
	public TableLayout(TableLayout layout)
	{
		super();

		rows = layout.rows;
		columns = layout.columns;
		grid = new Cell[rows][columns];

		for (int r = 0; r != rows; r++)
		for (int c = 0; c != columns; c++)
		{
			// Anchors come first in row-major order. When a covered position is reached, the copy
			// of its spanning cell already sits at the anchor and is reused, keeping one Cell per
			// span.
			if (layout.grid[r][c].row == r && layout.grid[r][c].column == c)
			{
				Cell t = new Cell(layout.grid[r][c]);
				grid[r][c] = t;
				// cells is rebuilt in row-major order of anchors rather than taken from the source
				// list.
				cells.add(t);
			}
			else
			{
				grid[r][c] = grid[layout.grid[r][c].row][layout.grid[r][c].column];
			}
		}

		rowSizes = new Size[rows];
		for (int r = 0; r != rows; r++) rowSizes[r] = layout.rowSizes[r];

		columnSizes = new Size[columns];
		for (int c = 0; c != columns; c++) columnSizes[c] = layout.columnSizes[c];

		// Both layouts now use the same HashMap, so setConstraints or removeLayoutComponent on
		// either one is seen by the other.
		constraints = layout.constraints;
	}

	/**
	 * Grows the grid while placing each described cell, then fills holes, gives missing sizes
	 * DONTCARE, builds cells and checks TRACKTHIS references. For "{[width=50%][];[colspan=2];}",
	 * the first row pads to 1 row and then 2 columns, with column 0 set to 50%. The second row's
	 * colspan-2 cell then fits the existing two columns, giving a 2 x 2 grid.
	 */
	public TableLayout(LayoutDescriptor descriptor) throws Exception
	{
		super();

		// Both checks run before any field is set, so a rejected descriptor leaves nothing half
		// built.
		if (descriptor.rows.length < 1)
		{
			throw new Exception("TableLayout must have at least one row");
		}

		int i;
		for (i = 0; i != descriptor.rows.length; i++)
		{
			if (descriptor.rows[i].cells.length != 0) break;
		}

		if (i == descriptor.rows.length)
		{
			throw new Exception("TableLayout must have at least one column");
		}

		// Starting from an empty grid, padRows and padColumns enlarge it on demand. Their new
		// entries are null, which marks positions still free and sizes not yet given.
		grid = null;
		columns = 0;
		rows = 0;

		int r = 0;
		for (i = 0; i != descriptor.rows.length; i++)
		{
			RowDescriptor rd = descriptor.rows[i];
			int c = 0;
			int l = 0;
			for (int j = 0; j != rd.cells.length; j++)
			{
				CellDescriptor cd = rd.cells[j];
				// A cell with rowspan 3 starting at row 1 needs rows up to index 3, so 1 + 3 -
				// rows more rows are added.
				if (r + cd.height > rows)
				{
					padRows(r + cd.height - rows);
				}
				while (c != columns && grid[r][c] != null) c += grid[r][c].width;

				if (c + cd.width > columns) padColumns(c + cd.width - columns);

				Cell cell = new Cell(r, c, cd);
				for (int x = 0; x != cell.width; x++)
				for (int y = 0; y != cell.height; y++)
				{
					grid[r+y][c+x] = cell;
				}
				// Only a single-column cell may set its column's width, and a second one for the
				// same column is rejected. The null left by padColumns is what tells the two cases
				// apart.
				if (cell.width == 1 && cd.sizex != null)
				{
					if (columnSizes[c] != null) throw new Exception("Only one width parameter permitted per column");
					columnSizes[c] = cd.sizex;
					// For a tracked component the value becomes this cell's own row, so the column
					// later takes its width from the cell in that row. The row case below uses the
					// column the same way.
					if (cd.sizex.type == TRACKCOMPONENTAT)
					{
						cd.sizex.value = r;
					}
				}
				if (cell.height == 1 && cd.sizey != null)
				{
					if (rowSizes[r] != null) throw new Exception("Only one height parameter permitted per row");
					rowSizes[r] = cd.sizey;
					if (cd.sizey.type == TRACKCOMPONENTAT) cd.sizey.value = c;
				}
				c += cell.width;
				// l ends as the smallest rowspan in this descriptor row. With cells of rowspan 2
				// and 1, the next descriptor row starts one grid row lower, and the skip above
				// steps over the taller cell. A descriptor row with no cells leaves l at 0 and
				// adds no row.
				if (j == 0)
				{
					l = cell.height;
				}
				else
				{
					l = Math.min(cell.height, l);
				}
			}
			r += l;
		}

		for (r = 0; r != rows; r++)
		for (int c = 0; c != columns; c++)
		{
			// Positions no descriptor cell reached, such as the ends of short rows, get default 1
			// x 1 cells.
			if (grid[r][c] == null) grid[r][c] = new Cell(r, c);
		}

		for (r = 0; r != rows; r++)
		{
			// Unlike the int constructor, rows and columns with no height or width parameter
			// become DONTCARE.
			if (rowSizes[r] == null) rowSizes[r] = new Size(DONTCARE);
		}

		for (int c = 0; c != columns; c++)
		{
			if (columnSizes[c] == null) columnSizes[c] = new Size(DONTCARE);
		}

		// Starting at column 0 and stepping by each cell's width lands on every cell's left edge.
		// The row test keeps a spanning cell from being added again in later rows. Each cell
		// therefore joins cells once, in row-major order of top-left corners.
		for (r = 0; r != rows; r++)
		for (int c = 0; c != columns; c += grid[r][c].width)
		{
			if (grid[r][c].row == r)
			{
				cells.add(grid[r][c]);
			}
		}

		for (r = 0; r != rows; r++)
		{
			// A tracking row must name another existing row that does not track in turn, because
			// computeSizes copies the target's height in a single step.
			if (rowSizes[r].type != TRACKTHIS) continue;

			if (rowSizes[r].value < 0 || rowSizes[r].value >= rowSizes.length)
			{
				throw new Exception("\"Track row height\" parameter in row " + r + " refers to non-existent row");
			}

			if (rowSizes[r].value == r)
			{
				throw new Exception("\"Track row height\" parameter in row " + r + " refers to self");
			}

			if (rowSizes[rowSizes[r].value].type == TRACKTHIS)
			{
				throw new Exception("\"Track row height\" parameter in row " + r + " refers to a similar row");
			}
		}

		for (int c = 0; c != columns; c++)
		{
			// Columns follow the same three rules as rows.
			if (columnSizes[c].type != TRACKTHIS) continue;

			if (columnSizes[c].value < 0 || columnSizes[c].value >= columnSizes.length)
			{
				throw new Exception("\"Track column width\" parameter in column " + c + " refers to non-existent column");
			}

			if (columnSizes[c].value == c)
			{
				throw new Exception("\"Track column width\" parameter in column " + c + " refers to self");
			}

			if (columnSizes[columnSizes[c].value].type == TRACKTHIS)
			{
				throw new Exception("\"Track column width\" parameter in column " + c + " refers to a similar column");
			}
		}
	}

	private TableLayout()
	{
		super();
	}

	// Lets change the size of some rows or columns at the run-time.  This
	// will only change the size of the rows or columns that are directly
	// contained in this layout.

	public void setRowSize(int row, Size size)
	{
		// The new rule applies from the next layout pass. A TRACKTHIS size given here must name
		// another row that is not TRACKTHIS itself, and a TRACKCOMPONENTAT value must be a column
		// index. This is because computeSizes indexes with the value directly.
		rowSizes[row] = size;
	}

	public void setColumnSize(int column, Size size)
	{
		columnSizes[column] = size;
	}

	// Constraints can be set either for a cell or by using the
	// component reference.

	public void setConstraints(Component component, Constraints constraints)
	{
		// For a component placed in a plain cell of this layout, an entry here wins over the
		// cell's constraints in doLayout. A cell holding a nested layout is always placed with the
		// cell's own constraints.
		this.constraints.put(component, constraints);
	}

	public void setConstraints(int row, int column, Constraints constraints)
	{
		// Any position inside a spanning cell reaches the same Cell, so this sets the constraints
		// of the whole span.
		grid[row][column].constraints = constraints;
	}

	// Need to access constraints? Sure...

	public Constraints getConstraints(Component component)
	{
		// Returns null for a component with no entry; doLayout then falls back to the cell's
		// constraints.
		return constraints.get(component);
	}

	public Constraints getConstraints(int row, int column)
	{
		return grid[row][column].constraints;
	}

	// Getting the size of a row or column is similarlily easy.

	public Size getRowSize(int row)
	{
		return rowSizes[row];
	}

	public Size getColumnSize(int column)
	{
		return columnSizes[column];
	}

	// TableLayouts are always centered, just like the GridBagLayout.

	public float getLayoutAlignmentX(Container parent)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container parent)
	{
		return 0.5f;
	}

	// Nesting TableLayouts is done using this method.

	public void addNestedLayout(TableLayout layout, int row, int column)
	{
		// A copy of the given layout is stored, so later changes to the argument do not reach this
		// grid. In place of one component, the cell now takes one component per leaf cell of the
		// copy.
		grid[row][column].layout = new TableLayout(layout);
		// containingCell points back at the covering cell, which for a spanning cell may start at
		// another position than row and column.
		grid[row][column].layout.containingCell = grid[row][column];
	}

	// Merging cells is an important thing to do sometimes.
	// Note that if you try to merge cells in an illegal manner meaning
	// that the cells that are inside the region are not entirely contained
	// by the new cell, an exception is thrown.

	public void mergeCells(int row, int column, int width, int height)
		throws Exception
	{
		// The cell at (row,column) must start exactly there, otherwise
		// the merge area crosses an already merged cell.

		Cell oldCell = grid[row][column];
		// The index is taken before any removal, so the merged cell can be put back where the
		// top-left cell stood in cells.
		int  oldIndex = oldCell.getIndex();

		// The area's top-left position must be a cell's own top-left corner.
		if (oldCell.row != row || oldCell.column != column)
		{
			throw new Exception("Merge area crosses already merged cell (" + row + ","
				+ column + "/" + width + "," + height + " crosses " + oldCell.row + ","
				+ oldCell.column + "/" + oldCell.width + "," + oldCell.height + ")");
		}

		// The merged cell keeps only the constraints and nested layout of the top-left cell.
		Cell newCell = new Cell(row, column, width, height, oldCell.constraints, oldCell.layout);

		// The merge area must entirely contain all the cells that are
		// inside it.

		for (int r = 0; r != height; r++)
		for (int c = 0; c != width; c++)
		{
			Cell t = grid[row + r][column + c];
			if (t.row != row + r)
			{
				if (r == 0)
				{
					throw new Exception("Merge area crosses already merged cell (" + row + ","
						+ column + "/" + width + "," + height + " crosses " + t.row + ","
						+ t.column + "/" + t.width + "," + t.height + ")");
				}
			}
			else
			if (t.column != column + c)
			{
				if (c != 0)
				{
					throw new Exception("Merge area crosses already merged cell (" + row + ","
						+ column + "/" + width + "," + height + " crosses " + t.row + ","
						+ t.column + "/" + t.width + "," + t.height + ")");
				}
			}
			else
			{
				// A cell whose top-left corner lies inside the area must also end inside it. For
				// example, merging 2 x 2 at (0,0) rejects a cell at (1,1) with colspan 2.
				if (t.row + t.height > row + height || t.column + t.width > column + width)
				{
					throw new Exception("Merge area crosses already merged cell (" + row + ","
						+ column + "/" + width + "," + height + " crosses " + t.row + ","
						+ t.column + "/" + t.width + "," + t.height + ")");
				}
				// Each cell anchored in the area is dropped from cells, the top-left one included,
				// and every covered position then points at the merged cell. The area must lie
				// within the grid, or the indexing throws ArrayIndexOutOfBoundsException.
				cells.remove(t);
			}
			grid[row+r][column+c] = newCell;
		}
		// On a fresh 3 x 3 grid, merging 2 x 2 at (0,0) removes the cells at indices 0, 1, 3 and 4
		// and inserts the merged cell at index 0. The merged cell then takes the first component,
		// and (0,2) the second.
		cells.add(oldIndex, newCell);
	}

	// Split a cell into separate cells, except if the cell is 1 x 1.
	
	public void splitCell(int splitRow, int splitColumn)
	{
		// r and c are the top row and left column of the cell covering the given position.
		int r = grid[splitRow][splitColumn].row;
		int c = grid[r][splitColumn].column;
		
		// Cuts the cell between splitRow - 1 and splitRow, then cuts the upper part and the lower
		// part at splitColumn. For a 2 x 2 cell at (0,0), splitCell(1,1) yields four 1 x 1 cells.
		// When splitRow is the cell's top row, the first call does nothing and the last splitV
		// finds the column already cut.
		splitH(splitRow, c);
		splitV(r, splitColumn);
		splitV(splitRow, splitColumn);
	}

	// Next, the LayoutManager requirements.  Note that you cannot
	// assign String constraints to components; you must use a
	// constraints object for this component.

	public void addLayoutComponent(String name, Component component) {}
	/**
	 * Container.add(component, constraints) reaches here. Only a Constraints object is recorded;
	 * anything else, null included, is ignored without error.
	 */
	public void addLayoutComponent(Component component, Object constraints)
	{
		if (constraints instanceof Constraints)
		{
			this.constraints.put(component, (Constraints)constraints);
		}
	}

	public void layoutContainer(Container parent)
	{
		// Rows of default cells are appended until every child has a cell, and the rows stay in
		// the layout afterwards. A 2 x 2 layout with 5 children gains one row and then has 6
		// cells.
		Component[] components = parent.getComponents();
		while (components.length > getCellCount()) addRow();
		Insets insets = parent.getInsets();
		Dimension size = parent.getSize();
		// The usable area is the container size less its insets, starting at the left and top
		// insets.
		doLayout(new Rectangle(insets.left, insets.top,
					size.width - insets.left - insets.right,
					size.height - insets.top - insets.bottom), components, 0);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		Component[] components = parent.getComponents();
		while (components.length > getCellCount()) addRow();
		// Same row growth as layoutContainer, then the sum of the minimum-based row heights and
		// column widths plus the insets; the preferred and maximum variants below differ only in
		// the size kind.
		return getLayoutSize(components, 0, MINIMUM, parent.getInsets());
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Component[] components = parent.getComponents();
		while (components.length > getCellCount()) addRow();
		return getLayoutSize(components, 0, PREFERRED, parent.getInsets());
	}

	public Dimension maximumLayoutSize(Container parent)
	{
		Component[] components = parent.getComponents();
		while (components.length > getCellCount()) addRow();
		return getLayoutSize(components, 0, MAXIMUM, parent.getInsets());
	}

	public void removeLayoutComponent(Component component)
	{
		// Only the stored constraints are forgotten; cells and rows added for the component
		// remain.
		constraints.remove(component);
	}

	public void invalidateLayout(Container parent) {}

	// Get the layout preferred sizes or number of cells for new children
	// components.

	private int getCellCount()
	{
		// Counts the components this layout consumes: one per plain cell, plus the full count of
		// every nested layout, recursively.
		int total = 0;

		for (int i = 0; i != cells.size(); i++)
		{
			Cell cell = cells.get(i);

			if (cell.layout == null)
			{
				total++;
			}
			else
			{
				total += cell.layout.getCellCount();
			}
		}

		return total;
	}

	private Dimension getLayoutSize(Component[] components, int start, int layoutSize, Insets insets)
	{
		// Builds an unscaled Layout for the requested size kind and adds the insets to its totals.
		Layout layout = new Layout(components, start, layoutSize);
		return new Dimension(layout.totalWidth + insets.left + insets.right,
			layout.totalHeight + insets.top + insets.bottom);
	}

	private Dimension getLayoutSize(Component[] components, int start, int layoutSize)
	{
		// Nested layouts are measured without insets.
		return getLayoutSize(components, start, layoutSize, new Insets(0, 0, 0, 0));
	}

	private void padRows(int n)
	{
		// Enlarges the grid by n rows whose positions and row sizes are null. Only the descriptor
		// constructor calls this, and it later fills every null.
		Cell[][] t = new Cell[rows + n][columns];

		for (int r = 0; r != rows; r++)
		for (int c = 0; c != columns; c++)
		{
			t[r][c] = grid[r][c];
		}

		for (int r = 0; r != n; r++)
		for (int c = 0; c != columns; c++)
		{
			t[rows + r][c] = null;
		}

		Size[] s = new Size[rows + n];
		for (int r = 0; r != rows; r++) s[r] = rowSizes[r];
		for (int r = 0; r != n; r++) s[rows + r] = null;
		rowSizes = s;

		grid = t;
		rows += n;
	}

	private void padColumns(int n)
	{
		// Same as padRows but for columns, leaving null positions and null column sizes.
		Cell[][] t = new Cell[rows][columns + n];

		for (int r = 0; r != rows; r++)
		{
			for (int c = 0; c != columns; c++)
			{
				t[r][c] = grid[r][c];
			}

			for (int c = 0; c != n; c++)
			{
				t[r][columns + c] = null;
			}
		}

		Size[] s = new Size[columns + n];
		for (int c = 0; c != columns; c++) s[c] = columnSizes[c];
		for (int c = 0; c != n; c++) s[columns + c] = null;
		columnSizes = s;

		grid = t;
		columns += n;
	}

	// The split routines divide the cell found at the given position into
	// two new cells.  If the split row (or column) is the first row (or
	// column) of that cell, nothing is done.

	private void splitH(int splitRow, int column)
	{
		// oldCell is the cell covering (splitRow, column). When splitRow is its top row, there is
		// nothing to cut.
		Cell oldCell = grid[splitRow][column];
		
		if (splitRow != oldCell.row)
		{
			// The upper part keeps the nested layout and the lower part starts with none; both
			// keep the old constraints.
			Cell t = new Cell(oldCell.row, oldCell.column, oldCell.width,
						splitRow - oldCell.row, oldCell.getConstraints(), oldCell.layout);
			Cell b = new Cell(splitRow, oldCell.column, oldCell.width, oldCell.height - t.height,
						oldCell.getConstraints(), null);
			
			for (int c = 0; c != oldCell.width; c++)
			{
				for (int r = 0; r != t.height; r++) grid[t.row + r][t.column + c] = t;
				for (int r = 0; r != b.height; r++) grid[b.row + r][b.column + c] = b;
			}
			// t takes oldCell's place in cells before oldCell is removed.
			cells.add(oldCell.getIndex(), t);
			cells.remove(oldCell);
			
			// Find the cell entry that is just after the cell (splitRow,column).
			
			int i = 0;
			int c;
			for (int r = 0; r <= splitRow; r++)
			{
				for (c = 0; c != columns; c += grid[r][c].width)
				{
					if (grid[r][c].row == r) i++;
					if (grid[r][c] == b) break;
				}
				if (c != column) break;
			}
			cells.add(i, b);
		}
	}

	private void splitV(int row, int splitColumn)
	{
		Cell oldCell = grid[row][splitColumn];
		
		if (splitColumn != oldCell.column)
		{
			// The left part keeps the nested layout and the right part starts with none; both keep
			// the old constraints.
			Cell lt = new Cell(oldCell.row, oldCell.column, splitColumn - oldCell.column,
						oldCell.height, oldCell.constraints, oldCell.layout);
			Cell rt = new Cell(oldCell.row, splitColumn, oldCell.width - lt.width, oldCell.height,
						oldCell.constraints, null);
			
			for (int r = 0; r != oldCell.height; r++)
			{
				for (int c = 0; c != lt.width; c++) grid[lt.row + r][lt.column + c] = lt;
				for (int c = 0; c != rt.width; c++) grid[rt.row + r][rt.column + c] = rt;
			}
			
			// Inserting rt and then lt at the same index leaves lt, rt and oldCell in that order.
			// Removing oldCell then puts the two halves where it stood.
			int r = oldCell.getIndex();
			cells.add(r, rt);
			cells.add(r, lt);	
			cells.remove(oldCell);
		}
	}	

	private void addRow()
	{
		// Create a new grid.

		Cell[][] newGrid = new Cell[rows + 1][columns];

		// Existing cells are kept unchanged, so cells spanning the last row are not stretched into
		// the new one.
		for (int r = 0; r != rows; r++)
		for (int c = 0; c != columns; c++)
		{
			newGrid[r][c] = grid[r][c];
		}

		for (int c = 0; c != columns; c++)
		{
			// The new row gets one default 1 x 1 cell per column, appended at the end of cells so
			// they receive the next components.
			newGrid[rows][c] = new Cell(rows, c);
			cells.add(newGrid[rows][c]);
		}

		// Create a new rowSizes array.

		Size[] newRowSizes = new Size[rows + 1];

		for (int r = 0; r != rows; r++)
		{
			newRowSizes[r] = rowSizes[r];
		}

		// New rows use the shared TRACKLARGEST defaultSize.
		newRowSizes[rows] = defaultSize;

		// Install the new arrays.

		grid = newGrid;
		rowSizes = newRowSizes;
		rows++;	
	}

	// Ok, now that we are ready with boring preliminaries, here's
	// the 'real' stuff.

	private int doLayout(Rectangle rect, Component[] components, int start)
	{
		// Starts from preferred sizes, then stretches or shrinks rows and columns to the target
		// rectangle.
		Layout layout = new Layout(components, start, PREFERRED);
		layout.scale(new Dimension(rect.width, rect.height));

		// Compute the row y values and column x values.

		int[] offsetsY = new int[rows + 1];

		// offsetsY[r] is the top of row r and offsetsY[rows] the bottom edge. A cell spanning rows
		// 1 to 2 therefore gets offsetsY[3] - offsetsY[1] as its height; offsetsX works the same
		// way.
		offsetsY[0] = rect.y;
		for (int r = 0; r != rows; r++)
		{
			offsetsY[r+1] = offsetsY[r] + layout.heights[r];
		}

		int[] offsetsX = new int[columns + 1];

		offsetsX[0] = rect.x;
		for (int c = 0; c != columns; c++)
		{
			offsetsX[c+1] = offsetsX[c] + layout.widths[c];
		}

		// We can use this information to gain the position of the cells.

		int j = start;
		// Cells are visited in list order, each taking the next component or, for a nested layout,
		// a run of components. The loop ends when either cells or components run out, so surplus
		// cells get nothing.
		for (int i = 0; i != cells.size() && j != components.length; )
		{
			Cell cell = cells.get(i++);

			int ph = offsetsY[cell.row + cell.height] - offsetsY[cell.row];
			int pw = offsetsX[cell.column + cell.width] - offsetsX[cell.column];

			// Gain the fill and alignment parameters.

			Dimension componentSize;
			Constraints tableConstraints;

			if (cell.layout != null)
			{
				// A nested layout is measured from the components it will take and aligned with
				// the cell's own constraints.
				componentSize = cell.layout.getLayoutSize(components, j, PREFERRED);
				tableConstraints = cell.getConstraints();
			}
			else
			{
				componentSize = components[j].getPreferredSize();
				// A plain component's own constraints come first, the cell's second.
				tableConstraints = getConstraints(components[j]);
				if (tableConstraints == null) tableConstraints = cell.getConstraints();
			}

			// Compute the area occupied by the component.

			Rectangle bounds = new Rectangle();

			// With fill NONE, a 40-wide component in a 100-wide cell keeps width 40. A component
			// larger than its cell is cut down to the cell in each direction that is not filled.
			switch (tableConstraints.fill)
			{
				case NONE:
					bounds.width = Math.min(pw, componentSize.width);
					bounds.height = Math.min(ph, componentSize.height);
					break;
				case HORIZONTAL:
					bounds.width = pw;
					bounds.height = Math.min(ph, componentSize.height);
					break;
				case VERTICAL:
					bounds.width = Math.min(pw, componentSize.width);
					bounds.height = ph;
					break;
				default:
					bounds.width = pw;
					bounds.height = ph;
					break;
			}

			switch (tableConstraints.hAlign)
			{
				case LEFT:
					bounds.x = offsetsX[cell.column];
					break;
				case RIGHT:
					bounds.x = offsetsX[cell.column + cell.width] - bounds.width;
					break;
				default:
					// Centring halves the leftover with integer division: for pw 100 and width 40
					// the component starts 30 in. An odd leftover pixel goes to the right, and
					// likewise to the bottom for rows.
					bounds.x = offsetsX[cell.column] + ((pw - bounds.width) / 2);
			}
			
			switch (tableConstraints.vAlign)
			{
				case TOP:
					bounds.y = offsetsY[cell.row];
					break;
				case BOTTOM:
					bounds.y = offsetsY[cell.row + cell.height] - bounds.height;
					break;
				default:
					bounds.y = offsetsY[cell.row] + ((ph - bounds.height) / 2);
			}

			if (cell.layout != null)
			{
				// The nested layout positions its components inside bounds and returns how many it
				// took, which moves j past them.
				j += cell.layout.doLayout(bounds, components, j);
			}
			else
			{
				components[j++].setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}

		// Returns the number of components placed, which an enclosing layout uses to advance its
		// own index.
		return j - start;
	}

	/**
	 * For "{[width=100][];[colspan=2];}", this builds a 2 x 2 layout whose first column is an
	 * absolute 100 wide. A malformed description throws TableLayout.Exception, and a bad number
	 * throws NumberFormatException from Integer.parseInt.
	 */
	public static TableLayout parse(String description) throws Exception
	{
		String[] t = tokenize(description);
		LayoutDescriptor d = LayoutDescriptor.parse(t, 0, t.length);
		return new TableLayout(d);
	}

	private static String[] tokenize(String str) throws Exception
	{
		// Commas count as whitespace, so "width=50, fill=none" and "width=50 fill=none" give the
		// same tokens.
		final String whitespace = ", \t\n\r";
		final String seperators = "{};[]=" + whitespace;

		ArrayList<String> v = new ArrayList<>();

		for (int i = 0; i != str.length();)
		{
			int j = i;
			while (j != str.length() && whitespace.indexOf(str.charAt(j)) != -1) j++;
			if (j == str.length()) break;
			i = j + 1;
			// A separator character is a token on its own; any other run goes until the next
			// separator or whitespace. So "width=50%]" gives "width", "=", "50%" and "]", and
			// blank input gives no tokens.
			if (seperators.indexOf(str.charAt(j)) == -1)
			{
				while (i != str.length() && seperators.indexOf(str.charAt(i)) == -1) i++;
			}
			v.add(str.substring(j, i));
		}

		String[] result = new String[v.size()];
		v.toArray(result);
		return result;
	}

	// This class represents each cell in the TableLayout.  A cell has its
	// position, its span, its constraints and an optional nested layout.

	public class Cell
	{
		/**
		 * Used by doLayout when a component has no constraints of its own, and always for a nested
		 * layout.
		 */
		protected	Constraints	constraints;
		protected	TableLayout	layout            = null;

		/**
		 * Top-left corner of the cell in the enclosing layout's grid, and its span: width columns
		 * and height rows.
		 */
		private	int		row;
		private	int		column;
		private	int 		width;
		private	int		height;

			// Creates an exact copy of the given cell.  If the
			// cell being copied contains a TableLayout, then the
			// TableLayout is duplicated as a new instance.

			public Cell(Cell cell)
			{
				// Cell is an inner class, so a copy belongs to the TableLayout whose code creates
				// it. That is why getIndex on the copy searches the new layout's cells.
				super();

				row = cell.row;
				column = cell.column;
				width = cell.width;
				height = cell.height;
				constraints = cell.constraints;
				if (cell.layout != null) layout = new TableLayout(cell.layout);
			}

			private	Cell(int row, int column, CellDescriptor descriptor)
				throws Exception
			{
				super();

				this.row = row;
				this.column = column;
				this.width = descriptor.width;
				this.height = descriptor.height;
				this.constraints = descriptor.constraints;
				// A nested description is built into its own TableLayout here, so its errors
				// surface while the outer layout is being built.
				if (descriptor.layout != null) layout = new TableLayout(descriptor.layout);
			}

			// Creates a cell with the given width and height and the
			// constraints object.

			private	Cell(int row, int column, int width, int height,
					Constraints constraints, TableLayout layout)
			{
				super();

				this.row = row;
				this.column = column;
				this.width = width;
				this.height = height;
				this.constraints = constraints;
				this.layout = layout;
			}

			// ...no constraints.

			private	Cell(int row, int column, int width, int height)
			{
				this(row, column, width, height, defaultConstraints, null);
			}

			// ...no layout or with a custom constraints object, and
			// with width and height set to 1.

			private	Cell(int row, int column, Constraints constraints)
			{
				this(row, column, 1, 1, constraints, null);
			}

			// ...and with width and height set to 1 and
			// no constraints object either.

			private	Cell(int row, int column)
			{
				this(row, column, 1, 1, defaultConstraints, null);
			}

			// Returns the row, column, width or height of this cell.

			public int getRow() { return row; }

			public int getColumn() { return column; }

			public int getWidth() { return width; }

			public int getHeight() { return height; }

			// Returns the current constraints object for this cell.

			public Constraints getConstraints() { return constraints; }

			// Returns the current TableLayout contained in this cell.

			public TableLayout getLayout() { return layout; }

			// Return the index to the cell in the TableLayout, just like
			// list.indexOf(cell) would.

			public int getIndex() { return cells.indexOf(this); }

			// Print the cell as a string (useful for debugging).

			public String toString()
			{
				StringBuffer buffer = new StringBuffer();

				buffer = buffer.append("row=").append(row).append(",column=").append(column)
					.append(",colspan=").append(width).append(",rowspan=").append(height);

				if (constraints != null) buffer = buffer.append(",").append(constraints);

				if (layout != null) buffer = buffer.append(",").append(layout);

				return buffer.toString();
			}
	}

	// This class computes a the layout of the given a Component table
	// and keeps track of different sizes of rows and columns for a
	// specific size.

	private class Layout
	{
		/**
		 * Per-column widths and per-row heights for one pass, plus their sums.
		 */
		int[] widths, heights;
		int totalWidth, totalHeight;

		Layout(Component[] components, int start, int layoutSize)
		{
			// Get component (or tablelayout) dimensions

			Dimension[] sizes = new Dimension[cells.size()];

			// sizes[i] belongs to cells.get(i). A nested layout contributes its whole measured
			// size and advances j by its cell count, and cells with no component left measure 0 x
			// 0.
			for (int i = 0, j = start; i != sizes.length; )
			{
				Cell cell = cells.get(i);
				if (cell.layout != null)
				{
					sizes[i] = cell.layout.getLayoutSize(components, j, layoutSize);
					j += cell.layout.getCellCount();
				}
				else
				if (j >= components.length)
				{
					sizes[i] = new Dimension(0, 0);
				}
				else
				{
					switch (layoutSize)
					{
						case MINIMUM:
							sizes[i] = components[j++].getMinimumSize();
							break;
						case MAXIMUM:
							sizes[i] = components[j++].getMaximumSize();
							break;
						default:
							sizes[i] = components[j++].getPreferredSize();
					}
				}
				i++;
			}

			widths = new int[columns];
			heights = new int[rows];
			computeSizes(sizes, widths, heights);

			totalWidth = 0;
			for (int i = 0; i != widths.length; i++)
			{
				totalWidth += widths[i];
			}

			totalHeight = 0;
			for (int i = 0; i != heights.length; i++)
			{
				totalHeight += heights[i];
			}
		}

		/**
		 * Spreads the difference between newSize and the current totals in three stages. It goes
		 * first over DONTCARE columns in proportion to their widths, then over RELATIVE ones, then
		 * over the rest, each stage taking only what the earlier ones left.
		 */
		void scale(Dimension newSize)
		{
			int diff, dontcare, dontcares, relative, relatives, nonRelative, nonRelatives;

			diff = newSize.width - totalWidth;
			dontcare = dontcares = relative = relatives = nonRelative = nonRelatives = 0;
			for (int i = 0; i != columnSizes.length; i++)
			{
				switch (columnSizes[i].type)
				{
					case RELATIVE:
						relatives++;
						relative += widths[i];
						break;
					case DONTCARE:
						dontcares++;
						dontcare += widths[i];
						break;
					default:
						nonRelatives++;
						nonRelative += widths[i];
				}
			}

			// A stage whose columns sum to 0 is skipped, so zero-width DONTCARE or RELATIVE
			// columns never change.
			if (diff != 0 && dontcare != 0)
			{
				for (int i = 0; i != widths.length; i++)
				{
					if (columnSizes[i].type != DONTCARE) continue;
					// Dividing by the weight not yet handled makes the last column take the exact
					// remainder. DONTCARE widths 30 and 10 with diff 20 get 15, then 10 * 5 / 10 =
					// 5.
					int t = (widths[i] * diff) / dontcare;
					dontcare -= widths[i];
					widths[i] += t;
					// A column shrunk below zero is set to 0, and diff is reduced only by what was
					// actually taken, so later columns must give up the rest.
					if (widths[i] < 0)
					{
						diff += widths[i];
						widths[i] = 0;
					}
					diff -= t;
					if (diff == 0) break;
				}
			}

			if (diff != 0 && relative != 0)
			{
				for (int i = 0; i != widths.length; i++)
				{
					if (columnSizes[i].type != RELATIVE) continue;
					int t = (widths[i] * diff) / relative;
					relative -= widths[i];
					widths[i] += t;
					if (widths[i] < 0)
					{
						diff += widths[i];
						widths[i] = 0;
					}
					diff -= t;
					if (diff == 0) break;
				}
			}

			if (diff != 0)
			{
				for (int i = 0; i != widths.length; i++)
				{
					if (columnSizes[i].type == RELATIVE || columnSizes[i].type == DONTCARE) continue;
					int t = 0;
					// When the remaining columns are all zero wide, added space is shared equally,
					// and missing space is not taken from them. For example, diff 10 over three
					// columns gives 3, 3 and 4.
					if (nonRelative != 0)
					{
						t = (widths[i] * diff) / nonRelative;
					}
					else
					if (diff > 0)
					{
						t = diff / nonRelatives;
					}
					nonRelative -= widths[i];
					widths[i] += t;
					if (widths[i] < 0)
					{
						nonRelative -= widths[i];
						diff += widths[i];
						widths[i] = 0;
					}
					diff -= t;
					nonRelatives--;
					if (diff == 0) break;
				}
			}

			// Rows go through the same three stages against newSize.height.
			diff = newSize.height - totalHeight;
			dontcare = dontcares = relative = relatives = nonRelative = nonRelatives = 0;
			for (int i = 0; i != rowSizes.length; i++)
			{
				switch (rowSizes[i].type)
				{
					case RELATIVE:
						relatives++;
						relative += heights[i];
						break;
					case DONTCARE:
						dontcares++;
						dontcare += heights[i];
						break;
					default:
						nonRelatives++;
						nonRelative += heights[i];
				}
			}

			if (diff != 0 && dontcare != 0)
			{
				for (int i = 0; i != heights.length; i++)
				{
					if (rowSizes[i].type != DONTCARE) continue;
					int t = (heights[i] * diff) / dontcare;
					dontcare -= heights[i];
					heights[i] += t;
					if (heights[i] < 0)
					{
						diff += heights[i];
						heights[i] = 0;
					}
					diff -= t;
					if (diff == 0) break;
				}
			}

			if (diff != 0 && relative != 0)
			{
				for (int i = 0; i != heights.length; i++)
				{
					if (rowSizes[i].type != RELATIVE) continue;
					int t = (heights[i] * diff) / relative;
					relative -= heights[i];
					heights[i] += t;
					if (heights[i] < 0)
					{
						diff += heights[i];
						heights[i] = 0;
					}
					diff -= t;
					if (diff == 0) break;
				}
			}

			if (diff != 0)
			{
				for (int i = 0; i != heights.length; i++)
				{
					if (rowSizes[i].type == RELATIVE || rowSizes[i].type == DONTCARE) continue;
					int t = 0;
					if (nonRelative != 0)
					{
						t = (heights[i] * diff) / nonRelative;
					}
					else
					if (diff > 0)
					{
						t = diff / nonRelatives;
					}
					nonRelative -= heights[i];
					heights[i] += t;
					if (heights[i] < 0)
					{
						diff += heights[i];
						heights[i] = 0;
					}
					diff -= t;
					nonRelatives--;
					if (diff == 0) break;
				}
			}

			// The totals then report the requested size, whether or not every stage found room for
			// the whole difference.
			totalWidth = newSize.width;
			totalHeight = newSize.height;
		}

		// Computes the sizes of rows and columns in this table, according
		// to the given component dimensions array.  The dimension array
		// is indexed in the order of the cells list.

		final void computeSizes(Dimension[] sizes, int[] widths, int[] heights)
		{
			int relative, nonRelative;

			// Use rowSizes to compute new ROW heights.

				relative = 0;
				nonRelative = 0;

				// Only cells spanning a single row count toward a row's height, so a cell with
				// rowspan 2 never enlarges the rows it covers.
				for (int r = 0; r != rows; r++)
				{
					heights[r] = 0;
					switch (rowSizes[r].type)
					{
						case TRACKSMALLEST:
						{
							int i = 0;
							// Stepping by each cell's width visits every cell touching this row
							// once, including cells that start in rows above.
							for (int c = 0; c != columns; c += grid[r][c].width)
							{
								if (grid[r][c].height == 1)
								{
									if (c == 0)
									{
										i = sizes[grid[r][c].getIndex()].height;
									}
									else
									{
										i = Math.min(sizes[grid[r][c].getIndex()].height, i);
									}
								}
							}

							heights[r] = i;
							nonRelative += heights[r];
							break;
						}
						case TRACKCOMPONENTAT:
							// The cell at column value counts only if it starts in this row;
							// otherwise the row stays at 0.
							if (grid[r][rowSizes[r].value].row == r)
							{
								heights[r] = sizes[grid[r][rowSizes[r].value].getIndex()].height;
							}
							nonRelative += heights[r];
							break;
						case ABSOLUTE:
							heights[r] = rowSizes[r].value;
							nonRelative += heights[r];
							break;
						case RELATIVE:
							// Relative rows only sum their percentages here, because their heights
							// need the final non-relative total.
							relative += rowSizes[r].value;
							break;
						case TRACKTHIS:
							// Handled later to function properly.
							break;
						default:
						{
							// Largest and don't-care rows take the tallest single-row cell.
							int i = 0;
							for (int c = 0; c != columns; c += grid[r][c].width)
							{
								if (grid[r][c].height == 1)
								{
									i = Math.max(sizes[grid[r][c].getIndex()].height, i);
								}
							}

							heights[r] = i;
							nonRelative += heights[r];
							break;
						}
					}
				}

			// Fix ROW heights for 'track this' rows.

				for (int r = 0; r != rows; r++)
				{
					// Runs after the first pass so the tracked row's height from that pass can be
					// copied. The copy also counts toward the non-relative total.
					if (rowSizes[r].type != TRACKTHIS) continue;
					heights[r] = heights[rowSizes[r].value];
					nonRelative += heights[r];
				}

			// Compute new RELATIVE sized ROW heights.

				if (relative != 0)
				{
					int baseTotal;

					if (nonRelative != 0 && relative < 100)
					{
						// The whole height is chosen so that non-relative rows fill the share the
						// percentages leave. 150 of fixed rows with two 25% rows gives 300, and
						// each relative row becomes 75.
						baseTotal = (nonRelative * 100) / (100 - relative);
					}
					else
					{
						// Without non-relative height, or with percentages of 100 or more, the
						// total is the smallest one that fits every single-row cell in a relative
						// row. A 30-high cell in a 20% row needs 150.
						baseTotal = 0;
						for (int r = 0; r != rows; r++)
						{
							if (rowSizes[r].type == RELATIVE)
							{
								for (int c = 0; c != columns; c += grid[r][c].width)
								{
									if (grid[r][c].height == 1)
									{
										baseTotal = Math.max((sizes[grid[r][c].getIndex()].height * 100)
												/ rowSizes[r].value, baseTotal);
									}
								}
							}
						}
					}

					for (int r = 0; r != rows; r++)
					{
						if (rowSizes[r].type == RELATIVE)
						{
							heights[r] = (baseTotal * rowSizes[r].value) / 100;
						}
					}
				}

			// Use columnSizes to compute new COLUMN widths.

				relative = 0;
				nonRelative = 0;

				// Columns mirror the row steps, walking down each column by cell heights and
				// counting only single-column cells.
				for (int c = 0; c != columns; c++)
				{
					widths[c] = 0;
					switch (columnSizes[c].type)
					{
						case TRACKSMALLEST:
						{
							int r = 0;
							int i = 0;
							for (; r != rows; r += grid[r][c].height)
							{
								if (grid[r][c].width == 1)
								{
									if (r == 0)
									{
										i = sizes[grid[r][c].getIndex()].width;
									}
									else
									{
										i = Math.min(sizes[grid[r][c].getIndex()].width, i);
									}
								}
							}

							widths[c] = i;
							nonRelative += widths[c];
							break;
						}
						case TRACKCOMPONENTAT:
							// For columns the tracked value is a row index, as set by the
							// descriptor constructor.
							if (grid[columnSizes[c].value][c].column == c)
							{
								widths[c] = sizes[grid[columnSizes[c].value][c].getIndex()].width;
							}
							nonRelative += widths[c];
							break;
						case ABSOLUTE:
							widths[c] = columnSizes[c].value;
							nonRelative += widths[c];
							break;
						case RELATIVE:
							relative += columnSizes[c].value;
							break;
						case TRACKTHIS:
							// Inside loop, handled later.
							break;
						default:
						{
							// Largest and don't-care columns take the widest single-column cell.
							int r = 0;
							int i = 0;
							for (; r != rows; r += grid[r][c].height)
							{
								if (grid[r][c].width == 1)
								{
									int j = grid[r][c].getIndex();
									i = Math.max(sizes[j].width, i);
								}
							}

							widths[c] = i;
							nonRelative += widths[c];
							break;
						}
					}
				}

			// Fix COLUMN widths for 'track this' columns.

				for (int c = 0; c != columns; c++)
				{
					if (columnSizes[c].type != TRACKTHIS) continue;
					widths[c] = widths[columnSizes[c].value];
					nonRelative += widths[c];
				}

			// Compute new RELATIVE sized COLUMN widths.

				if (relative != 0)
				{
					int baseTotal;

					if (nonRelative != 0 && relative < 100)
					{
						baseTotal = (nonRelative * 100) / (100 - relative);
					}
					else
					{
						baseTotal = 0;
						for (int c = 0; c != columns; c++)
						{
							if (columnSizes[c].type == RELATIVE)
							{
								for (int r = 0; r != rows; r += grid[r][c].height)
								{
									if (grid[r][c].width == 1)
									{
										baseTotal = Math.max((sizes[grid[r][c].getIndex()].width * 100)
												/ columnSizes[c].value, baseTotal);
									}
								}
							}
						}
					}

					for (int c = 0; c != columns; c++)
					{
						if (columnSizes[c].type == RELATIVE)
						{
							widths[c] = (baseTotal * columnSizes[c].value) / 100;
						}
					}
				}
		}
	}

	/**
	 * Inside TableLayout this name hides java.lang.Exception, so every "throws Exception" here
	 * means this class, and its private constructor keeps creation within TableLayout.
	 * NumberFormatException from Integer.parseInt is unchecked and passes through unchanged.
	 */
	public static class Exception extends java.lang.Exception
	{
		private Exception(String message)
		{
			super(message);
		}
	}

	// You can use the special Constraints class to define various
	// options on table cells.  It also works as a storage to hold
	// the information until new layout is created.

	public static class Constraints
	{
		/**
		 * fill and the alignments use the NONE to BOTH and LEFT, RIGHT, TOP and BOTTOM values.
		 * Values outside them lay out as BOTH and centred.
		 */
		private	int		fill;
		private	int		hAlign;
		private	int		vAlign;
		private	boolean		blank;

		public Constraints(int fill, int hAlign, int vAlign, boolean blank)
		{
			super();

			this.fill = fill;
			this.hAlign = hAlign;
			this.vAlign = vAlign;
			this.blank = blank;
		}

		/**
		 * Centred in both directions and not blank.
		 */
		public Constraints(int fill) { this(fill, 0, 0, false); }

		// To get anything out of the Constraints class, use these
		// getXXX() functions.

		public int getFill() { return fill; }
		public int getHAlign() { return hAlign; }
		public int getVAlign() { return vAlign; }
		public boolean isBlank() { return blank; }

		public String toString()
		{
			StringBuffer buffer = new StringBuffer("fill=");

			switch (fill)
			{
				case NONE:
					buffer.append("none");
					break;
				case HORIZONTAL:
					buffer.append("horizontal");
					break;
				case VERTICAL:
					buffer.append("vertical");
					break;
				default:
					buffer.append("both");
			}

			buffer.append(",hAlign=");
			switch (hAlign)
			{
				case LEFT:
					buffer.append("left");
					break;
				default:
				case CENTER:
					buffer.append("center");
					break;
				case RIGHT:
					buffer.append("right");
					break;
			}
			
			buffer.append(",vAlign=");
			switch (vAlign)
			{
				case TOP:
					buffer.append("top");
					break;
				default:
				case MIDDLE:
					buffer.append("middle");
					break;
				case BOTTOM:
					buffer.append("bottom");
					break;
			}
			buffer.append(",blank=");
			if (blank)
			{
				buffer.append("yes");
			}
			else
			{
				buffer.append("no");
			}

			return buffer.toString();
		}
	}

	// The Size class defines a method for TrackLargest, TrackSmallest,
	// TrackComponentAt, Absolute, and Relative sized rows and
	// columns.  They are also used as cell component size constraints.

	public static class Size
	{
		/**
		 * value is a size for ABSOLUTE, a percentage for RELATIVE, and a row or column index for
		 * TRACKCOMPONENTAT and TRACKTHIS. The descriptor constructor overwrites it for
		 * TRACKCOMPONENTAT.
		 */
		protected	int		type, value;

		// Two values are needed for rows and columns: size type
		// and a value (the size for absolute and relative sizes, or
		// the tracked row or column for the tracking types).

		public Size(int type, int value)
		{
			super();

			this.type = type;
			this.value = value;
		}

		public Size(int type) { this(type, 0); }

		// To get anything out of the Size class, use these
		// getXXX() functions.

		public int getType() { return type; }
		public int getValue() { return value; }

		// Print the size as a string (useful for debugging).

		public String toString()
		{
			switch (type)
			{
				case TRACKLARGEST:
					return "largest";
				case TRACKSMALLEST:
					return "smallest";
				case TRACKCOMPONENTAT:
					return "this";
				case ABSOLUTE:
					return "" + value;
				case RELATIVE:
					return value + "%";
				case DONTCARE:
					return "*";
				default:
					return "largest";
			}
		}
	}

	// Ok, lets move to the fun part:  Creating layouts from strings.

	private static class Parameter
	{
		/**
		 * Index of the matched entry in PARAMETERS. An unmatched name leaves it at
		 * PARAMETERS.length, which reaches the default case and throws.
		 */
		int			name              = 0;
		/**
		 * type is set only for width and height. value holds the parsed size, fill, alignment or
		 * span, or 1 or 0 for blank.
		 */
		int			type;
		int			value;

		Parameter(String name, String value) throws Exception
		{
			super();

			while (this.name != PARAMETERS.length && !name.equalsIgnoreCase(PARAMETERS[this.name])) this.name++;

			switch (this.name)
			{
				case PWIDTH:
				case PHEIGHT:
					// Size values are "largest" or ">", "smallest" or "<", "this" or "#", and
					// "dontcare" or "*". A number with "%" gives RELATIVE, a number with "!" gives
					// TRACKTHIS naming a row or column, and a plain number gives ABSOLUTE.
					if (value.equalsIgnoreCase("largest") || value.equalsIgnoreCase(">"))
					{
						type = TRACKLARGEST;
					}
					else
					if (value.equalsIgnoreCase("smallest") || value.equalsIgnoreCase("<"))
					{
						type = TRACKSMALLEST;
					}
					else
					if (value.equalsIgnoreCase("this") || value.equalsIgnoreCase("#"))
					{
						type = TRACKCOMPONENTAT;
					}
					else
					if (value.equalsIgnoreCase("dontcare") || value.equalsIgnoreCase("*"))
					{
						type = DONTCARE;
					}
					else
					if (value.endsWith("%"))
					{
						type = RELATIVE;
						this.value = Integer.parseInt(value.substring(0, value.length() - 1));
					}
					else
					if (value.endsWith("!"))
					{
						type = TRACKTHIS;
						this.value = Integer.parseInt(value.substring(0, value.length() - 1));
					}
					else
					{
						type = ABSOLUTE;
						this.value = Integer.parseInt(value);
					}
					break;
				case PFILL:
					if (value.equalsIgnoreCase("none"))
					{
						this.value = NONE;
					}
					else
					if (value.equalsIgnoreCase("both"))
					{
						this.value = BOTH;
					}
					else
					if (value.equalsIgnoreCase("horizontal"))
					{
						this.value = HORIZONTAL;
					}
					else
					if (value.equalsIgnoreCase("vertical"))
					{
						this.value = VERTICAL;
					}
					else
					{
						throw new Exception("Illegal \"fill\" value in TableLayout descriptor: \"" + value + "\"");
					}
					break;
				case PHALIGN:
					if (value.equalsIgnoreCase("left"))
					{
						this.value = LEFT;
					}
					else
					if (value.equalsIgnoreCase("center"))
					{
						this.value = CENTER;
					}
					else
					if (value.equalsIgnoreCase("middle"))
					{
						this.value = MIDDLE;
					}
					else
					if (value.equalsIgnoreCase("right"))
					{
						this.value = RIGHT;
					}
					else
					{
						throw new Exception("Illegal \"halign\" value in TableLayout descriptor: \"" + value + "\"");
					}
					break;
				case PVALIGN:
					if (value.equalsIgnoreCase("top"))
					{
						this.value = TOP;
					}
					else
					if (value.equalsIgnoreCase("center"))
					{
						this.value = CENTER;
					}
					else
					if (value.equalsIgnoreCase("middle"))
					{
						this.value = MIDDLE;
					}
					else
					if (value.equalsIgnoreCase("bottom"))
					{
						this.value = BOTTOM;
					}
					else
					{
						throw new Exception("Illegal \"valign\" value in TableLayout descriptor: \"" + value + "\"");
					}
					break;
				case PROWSPAN:
					this.value = Integer.parseInt(value);
					// Spans below 1 are rejected; non-numeric text throws NumberFormatException
					// first.
					if (this.value < 1)
					{
						throw new Exception("Illegal \"rowspan\" value in TableLayout descriptor: \"" + value + "\"");
					}
					break;
				case PCOLSPAN:
					this.value = Integer.parseInt(value);
					if (this.value < 1)
					{
						throw new Exception("Illegal \"colspan\" value in TableLayout descriptor: \"" + value + "\"");
					}
					break;
				case PBLANK:
					// Accepts yes or true and no or false, in any letter case.
					if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))
					{
						this.value = 1;
					}
					else
					if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false"))
					{
						this.value = 0;
					}
					else
					{
						throw new Exception("Illegal \"blank\" value in TableLayout descriptor: \"" + value + "\"");
					}
					break;
				default:
					throw new Exception("Illegal parameter name in TableLayout descriptor: \"" + name + "\"");
			}
		}

		public String toString()
		{
			String result = PARAMETERS[name] + "=";
			switch (name)
			{
				case PWIDTH:
				case PHEIGHT:
					switch (type)
					{
						case TRACKLARGEST:
							result += "largest";
							return result;
						case TRACKSMALLEST:
							result += "smallest";
							return result;
						case TRACKCOMPONENTAT:
							result += "this";
							return result;
						case RELATIVE:
							result += value + "%";
							return result;
						case DONTCARE:
							result += "*";
							return result;
						case TRACKTHIS:
							result += value + "!";
							return result;
						default:
							break;
					}
					result += value;
					return result;
				case PBLANK:
					if (value == 0)
					{
						result += "no";
						break;
					}
					result += "yes";
					break;
				default:
					break;
			}
			result += value;
			return result;
		}
	}

	private static class RowDescriptor
	{
		CellDescriptor[]	cells;

		RowDescriptor(CellDescriptor[] cells)
		{
			super();

			this.cells = cells;
		}

		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i != cells.length; i++)
			{
				if (i != 0) buffer.append(" ");
				buffer.append(cells[i]);
			}
			buffer.append(";");
			return buffer.toString();
		}

		/**
		 * Reads one row's items, which must be a sequence of bracketed groups, and turns each
		 * group's inside into a CellDescriptor. Nested layouts are already folded into
		 * LayoutDescriptor objects, so a "]" inside one is never taken as the end of the group.
		 */
		static RowDescriptor parse(Object[] tokens, int start, int end)
			throws Exception
		{
			ArrayList<CellDescriptor>	v = new ArrayList<>();
			int i, j;
			String s;

			for (i = start; i != end; i = j + 1)
			{
				if (!(tokens[i] instanceof String))
				{
					throw new Exception("Unexpected token in TableLayout descriptor: \"" + tokens[i] + "\"");
				}
				s = (String)tokens[i];
				if (!s.equals("["))
				{
					throw new Exception("Unexpected token in TableLayout descriptor: \"" + tokens[i] + "\"");
				}
				for (j = i + 1; j != end; j++)
				{
					if (!(tokens[j] instanceof String)) continue;
					s = (String)tokens[j];
					if (s.equals("]")) break;
				}
				if (j == end)
				{
					throw new Exception("Missing \"]\" in TableLayout descriptor");
				}
				v.add(CellDescriptor.parse(tokens, i + 1, j));
			}
			CellDescriptor[] c = new CellDescriptor[v.size()];
			v.toArray(c);
			return new RowDescriptor(c);
		}
	}

	public static class LayoutDescriptor
	{
		RowDescriptor[]		rows;

		LayoutDescriptor(RowDescriptor[] rows)
		{
			super();

			this.rows = rows;
		}

		public String toString()
		{
			StringBuffer buffer = new StringBuffer("{");
			for (int i = 0; i != rows.length; i++)
			{
				if (i != 0) buffer.append(" ");
				buffer.append(rows[i]);
			}
			buffer.append("}");
			return buffer.toString();
		}

		/**
		 * Works in two passes. First, balanced brace groups are parsed recursively into nested
		 * LayoutDescriptor objects, leaving other tokens as strings. Then the resulting list is
		 * cut at each ";" into rows.
		 */
		static LayoutDescriptor parse(String[] tokens, int start, int end)
			throws Exception
		{
			ArrayList<Object>		items = new ArrayList<>();

			for (int i = start; i != end; )
			{
				if (tokens[i].equals("}"))
				{
					throw new Exception("Unbalanced braces in TableLayout descriptor");
				}
				if (!tokens[i].equals("{"))
				{
					items.add(tokens[i++]);
					continue;
				}
				if (i == end - 1)
				{
					throw new Exception("Unbalanced braces in TableLayout descriptor");
				}
				// j runs one past the matching "}", and the decrement below points it at that
				// brace.
				int braceDepth = 1;
				int j;
				for (j = i + 1; braceDepth != 0 && j != end; j++)
				{
					if (tokens[j].equals("{"))
					{
						braceDepth++;
					}
					else
					if (tokens[j].equals("}"))
					{
						braceDepth--;
					}
				}
				if (braceDepth != 0)
				{
					throw new Exception("Unbalanced braces in TableLayout descriptor");
				}
				j--;
				// Braces that wrap the whole range are dropped and scanning goes on inside, so
				// "{...}" and "..." parse alike.
				if (i == start && j == end - 1)
				{
					i++;
					end--;
					continue;
				}
				// Empty braces "{}" add nothing.
				if (i != j - 1) items.add(parse(tokens, i + 1, j));
				i = j + 1;
			}

			Object[] t = items.toArray();
			int i, j;
			String s;
			ArrayList<RowDescriptor> rowList = new ArrayList<>();
			RowDescriptor[] r;

			for (i = 0; i != t.length; i = j + 1)
			{
				for (j = i; j != t.length; j++)
				{
					if (!(t[j] instanceof String)) continue;
					s = (String)t[j];
					if (s.equals(";")) break;
				}
				// Items after the last ";" are an error, so every row, the last one included, must
				// end with ";".
				if (j == t.length)
				{
					throw new Exception("Unexpected end of TableLayout descriptor");
				}
				rowList.add(RowDescriptor.parse(t, i, j));
			}

			r = new RowDescriptor[rowList.size()];
			r = rowList.toArray(r);

			return new LayoutDescriptor(r);
		}
	}

	private static class CellDescriptor
	{
		int			row               = -1;
		int			column            = -1;
		/**
		 * colspan and rowspan default to 1. sizex and sizey stay null unless width or height is
		 * given, which lets the layout constructor tell set from unset.
		 */
		int			width             = 1;
		int			height            = 1;
		Size			sizex             = null;
		Size			sizey             = null;
		Constraints		constraints       = null;

		Parameter[]		parameters        = null;

		LayoutDescriptor	layout            = null;

		CellDescriptor() {}

		CellDescriptor(Parameter[] parameters, LayoutDescriptor layout)
			throws Exception
		{
			super();

			int fill, halign, valign;
			boolean blank;

			// Defaults match defaultConstraints: fill BOTH, centred, not blank.
			fill = BOTH;
			halign = valign = 0;
			blank = false;
			this.parameters = parameters;
			this.layout = layout;

			// Check for multiple similar parameters.
			for (int i = 0; i != parameters.length; i++)
			for (int j = i + 1; j != parameters.length; j++)
			{
				// Repeating a parameter name in one cell is rejected, so "width=1 width=2" throws.
				if (parameters[i].name == parameters[j].name)
				{
					throw new Exception("Cell has multiple \"" + PARAMETERS[parameters[i].name] +
							"\" parameters in TableLayout descriptor");
				}
			}

			// Find the parameter values.
			for (int i = 0; i != parameters.length; i++)
			{
				Parameter p = parameters[i];
				switch (p.name)
				{
					case PWIDTH:
						sizex = new Size(p.type, p.value);
						break;
					case PHEIGHT:
						sizey = new Size(p.type, p.value);
						break;
					case PFILL:
						fill = p.value;
						break;
					case PHALIGN:
						halign = p.value;
						break;
					case PVALIGN:
						valign = p.value;
						break;
					case PROWSPAN:
						height = p.value;
						break;
					case PCOLSPAN:
						width = p.value;
						break;
					case PBLANK:
						blank = (p.value == 1);
						break;
				}
			}
			constraints = new Constraints(fill, halign, valign, blank);
		}

		public String toString()
		{
			StringBuffer buffer = new StringBuffer("[");

			if (sizex != null) buffer = buffer.append("width=").append(sizex);
			if (sizey != null) buffer = buffer.append(",height=").append(sizey);

			buffer = buffer.append(",colspan=").append(width);
			buffer = buffer.append(",rowspan=").append(height);
			buffer = buffer.append(",").append(constraints);

			if (layout != null)
			{
				buffer.append(" ");
				buffer.append(layout);
			}

			buffer.append("]");
			return buffer.toString();
		}

		/**
		 * Reads the inside of one bracket group, where each item is a nested layout object or a
		 * name, "=", value triple. A shorter tail or a missing "=" is a syntax error. With more
		 * than one nested layout, the last one is kept.
		 */
		static CellDescriptor parse(Object[] tokens, int start, int end)
			throws Exception
		{
			String s;
			LayoutDescriptor layout = null;
			ArrayList<Parameter> v = new ArrayList<>();

			for (int i = start; i != end; )
			{
				if (tokens[i] instanceof LayoutDescriptor)
				{
					layout = (LayoutDescriptor)tokens[i++];
					continue;
				}
				if (i + 3 > end)
				{
					throw new Exception("Syntax error in TableLayout descriptor");
				}
				s = (String)tokens[i + 1];
				if (!s.equals("="))
				{
					throw new Exception("Syntax error in TableLayout descriptor");
				}
				// Name and value are matched and converted in Parameter, which throws on unknown
				// names or values.
				Parameter param = new Parameter((String)tokens[i], (String)tokens[i + 2]);
				v.add(param);

				i += 3;
			}
			Parameter[] p = new Parameter[v.size()];
			v.toArray(p);
			return new CellDescriptor(p, layout);
		}
	}
}
