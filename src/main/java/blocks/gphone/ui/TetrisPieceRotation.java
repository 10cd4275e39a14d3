package blocks.gphone.ui;

public

class TetrisPieceRotation {
	int width;
	int height;
	/**
	 * The centre is the point the piece turns around; it is paired with centerY.
	 */
	int centerX;//x,y of rotation point
	int centerY;
/**
 * Cell layout for this rotation, read against width and height.
 */
String map;
}
