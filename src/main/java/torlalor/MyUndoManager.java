package torlalor;

import javax.swing.undo.UndoManager;

/**
 * The undo history of the runners table; it listens to the model's MyCellEdit and MyCellDelete
 * edits and serves the Edit menu's Undo and Redo.
 */
public class MyUndoManager extends UndoManager {
}
