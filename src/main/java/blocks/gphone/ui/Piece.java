package blocks.gphone.ui;

public

class Piece {
 int pieceId;
 	int type;//T or L or J..
 	/**
 	 * One entry per rotation state of the piece.
 	 */
 	TetrisPieceRotation[] atDirection;
/**
 * Relative weight of this piece; its scale is not fixed here.
 */
int possiblity;
String description; 
}
