package com.bn.nook.model.product;

import android.database.Cursor;

import java.util.NoSuchElementException;

/**
 * A {@link Product} backed by a Cursor.
 */
abstract class CursorBackedProduct extends Product {

    private static final String TAG = CursorBackedProduct.class.getSimpleName();

    /**
     * The position of the backing Cursor we should use.  If negative, use the
     * current position in the backing Cursor.
     */
    protected final int mPosition;

    /**
     * Creates a CursorBackedProduct.
     *
     * @param position the position of the Cursor to use.  If negative, use the
     *           current position in the backing Cursor.
     */
    protected CursorBackedProduct(int position) {
        mPosition = position;
    }

    /**
     * @return true if the backing Cursor exists, is open and is at a
     *         non-negative position; false otherwise
     */
    @Override
    public final boolean isValid() {
        Cursor cursor = getCursor();
        return cursor != null && !cursor.isClosed() && cursor.getPosition() >= 0;
    }

    /**
     * Checks if the Product is still valid, moving the backing Cursor to
     * {@link #mPosition} if one was given.
     *
     * @throws NoSuchElementException if the Cursor is missing or no longer
     *                                recording a valid position
     * @see CursorBackedProduct#isValid()
     */
    protected final void checkValidCursor() {
        // Fails fast if the Product itself was closed, before the Cursor is touched at all.
        checkClosed();

        boolean valid = false;
        Cursor cursor = getCursor();
        if (cursor != null) {
            // A fixed position is re-applied on every access, so several Products can share one
            // Cursor and each still reads its own row even after others moved it.
            if (mPosition >= 0) {
                valid = cursor.moveToPosition(mPosition);
            } else {
                // With no fixed position, whatever row the Cursor is on now is used; before-first
                // (-1) counts as invalid.
                valid = cursor.getPosition() >= 0;
            }
        }
        if (!valid) {
            throw new NoSuchElementException("Cursor invalid or at negative position");
        }
    }

    /**
     * Returns the column index associated with an expression.  Throws a {@link NoSuchElementException}
     * if the index isn't found so this behavior is consistent with other data accessors for this
     * class.
     *
     * @param expr the expression whose column index is sought
     * @return the corresponding column index
     * @throws NoSuchElementException if the column index could not be found
     */
    protected final int getColumnIndex(String expr) {
        // The Cursor is not null-checked here, so callers must have passed checkValidCursor first
        // or a null Cursor raises NullPointerException.
        int columnIndex = getCursor().getColumnIndex(expr);
        if (columnIndex < 0) {
            throw new NoSuchElementException("Could not obtain column index for column = " + expr);
        }
        return columnIndex;
    }

    /**
     * Determines if a column exists in the Cursor.
     *
     * @param expr the expression whose index is sought
     * @return true if the column is found; false otherwise
     */
    protected final boolean hasColumn(String expr) {
        // Unlike getColumnIndex, a missing column is reported as false rather than thrown, for
        // optional columns.
        int columnIndex = getCursor().getColumnIndex(expr);
        return columnIndex >= 0;
    }

    /**
     * Gets the backing Cursor.
     *
     * @return the backing Cursor
     */
    protected abstract Cursor getCursor();

    @Override
    protected final void onClose() {
        // Runs before the Cursor is closed so subclasses can still read from it during cleanup.
        preCursorClose();

        Cursor cursor = getCursor();
        if (cursor != null) {
            // The Cursor is closed even when this Product did not create it, so a shared Cursor
            // becomes unusable for every Product reading from it.
            cursor.close();
        }
    }

    /**
     * This method is called when the Product has been closed but before the
     * backing Cursor has been closed. This provides an opportunity for
     * subclasses to perform any cleanup that requires the Cursor to still be
     * open to do its job.
     */
    protected void preCursorClose() {}
}
