/*
 * Loads the normal piece table from its XML with a plain View as context. It then checks the board
 * size, the shape of every piece rotation, and that every piece and item image exists in
 * R.drawable. It also round-trips a board through RunLengthEncoding.
 */
package blocks.gphone.ui;

import static org.junit.Assert.*;

import android.view.View;

import blocks.gphone.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieceTableTest {

	@Test
	public void pieceTableGivesTheBoardPiecesItemsAndTheirImages() throws Exception {
		Spec spec = Spec.getTetrisConfiguration(new View(RuntimeEnvironment.getApplication()),
				"blocks/gphone/ui/tetris_normal.xml");
		assertEquals(10, spec.Col);
		assertEquals(20, spec.Row);
		for (int id = spec.pieceStartId; id < spec.pieceStartId + spec.pieceCount; id++) {
			Piece p = Spec.piecesNormal.get(id);
			assertTrue(p.atDirection.length >= 1);
			for (TetrisPieceRotation r : p.atDirection) {
				// Every rotation fits in a 4 by 4 box with its center inside it.
				assertTrue(r.width <= 4 && r.height <= 4 && r.centerX < r.width && r.centerY < r.height);
				// The map string has one character per cell, row by row over width times height.
				assertEquals(r.width * r.height, r.map.length());
				// Exactly four cells are not "0", so every rotation has four blocks.
				assertEquals(4, r.map.replace("0", "").length());
			}
		}
		assertEquals(4, Spec.piecesItem.size());
		for (int id = spec.itemStartId; id < spec.itemStartId + spec.itemCount; id++)
			assertNotNull(Spec.piecesItem.get(id));
		// GameView loads each image by its name in R.drawable
		for (int id = spec.pieceImgStartId; id < spec.pieceImgStartId + spec.pieceImgCount; id++)
			R.drawable.class.getField(spec.imagePrefix + id);
		for (int id = spec.itemStartId; id < spec.itemStartId + spec.itemCount; id++)
			R.drawable.class.getField(spec.imagePrefix + id);
	}

	@Test
	public void runLengthEncodingGivesTheBoardBack() {
		Integer[][] board = new Integer[10][20];
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 20; y++)
				board[x][y] = y < 15 ? 0 : (x == 3 ? 0 : 1 + (x + y) % 9);
		RunLengthEncoding rle = new RunLengthEncoding();
		String code = rle.encode(board);
		// The code must be shorter than 200 characters, one per board cell, so the encoding has to
		// compress.
		assertTrue(code.length() < 2 * 10 * 20 / 2);
		Integer[][] back = new Integer[10][20];
		rle.decode(code, back);
		assertArrayEquals(board, back);
	}
}
