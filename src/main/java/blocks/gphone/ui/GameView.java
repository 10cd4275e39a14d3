/*
 * Runs one player's falling-block game inside an Android View, next to a small copy of the
 * opponent's board. A GameThread takes each piece from the pieces_ queue, drops it one row per
 * second, merges it into myBoard and clears full lines, while key and touch handlers move the same
 * piece under read/write locks shared with that thread. All state is painted into off-screen
 * bitmaps that onDraw only composites, and AnimationRefresher plus one thread per Animation ask
 * for redraws. Clearing lines earns power-ups that are spent from a bar or sent out through Core.
 * Received ones queue in PowerUpExecutor and are applied from the game loop. onSizeChanged
 * (bitmaps, power-up bar) and resetGame (piece queue) must both run before start.
 */
package blocks.gphone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import blocks.gphone.main.R;
import blocks.gphone.manager.Core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GameView
		extends View {

	/**
	 * Swipe thresholds in pixels of the 320-wide reference layout; onSizeChanged multiplies each
	 * by scale_ once, truncating to int, so at scale 1.5 DOWN_DISTANCE 10 becomes 15 and
	 * STRAIGHT_DISTANCE 50 becomes 75.
	 */
	private int ROTATION_DISTANCE = 4;
	private int DOWN_DISTANCE = 10;
	private int LEFT_DISTANCE = 18;
	private int RIGHT_DISTANCE = 18;
	private int STRAIGHT_DISTANCE = 50;

    /**
     * Milliseconds between redraw checks in AnimationRefresher; also the pause an Animation takes
     * after its last frame so the erasing redraw happens before it leaves the list.
     */
    private static final int ANIMATION_REFRESH_RATE = 30;
	
	/**
	 * Indexes into pieces_: the head is the falling piece, followed by the two preview pieces.
	 */
	private static final int CURRENT = 0;
	private static final int NEXT = 1;
	private static final int NEXT2 = 2;
	
	/**
	 * Milliseconds per frame of the text pop-ups; with 20 frames each lasts about two seconds.
	 */
	private static final int TEXT_ANIMATION_INTERVAL = 100;
	
	/**
	 * Reference width; scale_ is the measured view width divided by this, and every pixel size is
	 * multiplied by it.
	 */
	private static final int VIEW_WIDTH = 320;

	/**
	 * Makes onSizeChanged build layout, bitmaps and thresholds only on its first call; later size
	 * changes keep the first layout.
	 */
	private boolean isOnSizeChangedCalled = false;
	
	private Bitmap gameBgBmp;
	private Canvas gameBgCanvas;
	
	// Game Data
	private LinkedList<Piece> pieces_;
	/**
	 * Position of the falling piece in board cells, given at the rotation's center cell; a
	 * negative Y means some of its rows are still above the top edge.
	 */
	private int fallingPieceRotation;
	private int fallingPieceCenterX;
	private int fallingPieceCenterY;
	/**
	 * Landing position of the falling piece, recomputed by drawShadowPiece after sideways moves,
	 * rotations and board changes.
	 */
	private int shadowPieceCenterX;
	private int shadowPieceCenterY;
	
	/**
	 * Per-gesture touch state: whether the press started a drag on the piece, whether the drag
	 * already moved it (so release does not also rotate), and whether a hard drop already fired in
	 * this gesture.
	 */
	private boolean isPieceMovedByTouch;
	private boolean isTouchForPiece;
	private boolean isStraightDownLocked;
	/**
	 * Reference point of the current drag; handleMove resets it after each step so every further
	 * threshold crossing gives one more step.
	 */
	private float lastX;
	private float lastY;	
	/**
	 * Cell and border sizes in reference pixels; all except topMargin are multiplied by scale_ in
	 * onSizeChanged.
	 */
	private int topMargin = 15;
	private int myPieceWidth = 18; 
	private int oppPieceWidth = 6;
	private int nextPieceWidth = 9;
	private int holdPieceWidth = 9;
	private int myGameBoundry = 4;
	private int oppGameBoundry = 4;
	
	private Piece holdPiece;
	/**
	 * True once hold was used for the current piece; GameThread clears it when the next piece
	 * spawns, which limits hold to once per piece.
	 */
	private boolean usedHold;
	/**
	 * Taps still needed to clear the cloud; starts at MAX_CLOUD_CLICKS and also sets the cloud's
	 * alpha in onDraw.
	 */
	private int cloudClicks_;
	/**
	 * Successful fall steps left before the swapped left/right controls end.
	 */
	private int oppositeDirectionMoves_;
	private boolean isOnFrozenPowerup;
	private boolean isOnOppositeDirectionPowerUp;
	/**
	 * Id last passed to onReceivePowerUpConfirmed; onDraw overlays the opponent's board only for
	 * 52 and 53, so any other value shows nothing.
	 */
	private int confirmedPowerup_;
	
	/**
	 * True while input may move the current piece; GameThread sets it at spawn, and it turns false
	 * when a fall step fails or straightDown runs.
	 */
	private boolean canFallingPieceMove;
	/**
	 * Set from merge until the next spawn so onDraw stops drawing the falling and shadow bitmaps
	 * over cells that are now part of myBoard.
	 */
	private boolean isMerged;
	/**
	 * Indexed [column][row] with row 0 at the top; 0 is an empty cell, and any other value is a
	 * piece or item id whose image is found under imagePrefix plus that id.
	 */
	private Integer[][] myBoard;
	/**
	 * Id last handed out by getRandomPiece, which redraws until it gets a different one, so the
	 * same piece never comes twice in a row.
	 */
	private int lastRandomPiece = 0;
	/**
	 * Opponent's cells in the same layout as myBoard, overwritten by serverUpdate from the encoded
	 * string.
	 */
	private Integer[][] oppBoard;
	
	private Spec mySpec;
	/**
	 * Set to the same object as mySpec in the constructor, so both boards share size, image prefix
	 * and ids.
	 */
	private Spec oppSpec;
	
	/**
	 * Set after each merge; UpdateToServer sends the encoded board only while this is set and
	 * clears it, so an unchanged board is not resent.
	 */
	private boolean isMyBoardNeedUpdate = false;
	private Timer updateToServerTimer_;
	private boolean isMyBoardUpdateFinished = true;
	/**
	 * Lets serverUpdate drop an incoming opponent board while the previous decode and repaint is
	 * still running.
	 */
	private AtomicBoolean isOppBoardUpdateFinished = new AtomicBoolean(true);
	
	// Game Operations
	private Random rnd = new Random(System.currentTimeMillis());
	/**
	 * Turns myBoard into a string for the server and decodes opponent strings into oppBoard.
	 */
	private RunLengthEncoding encoder = new RunLengthEncoding();
	
	private GameThread gameThread_;
	private Core manager_;
	private PowerUpExecutor powerUpExecutor_;
	private PowerUpManager powerUpManager_;
	private AnimationRefresher animationRefresher_;

	// Double Buffers
	private Bitmap fallingPieceBmp;
	/**
	 * Each bitmap has a Canvas drawing into it; the draw* methods refill a bitmap only when its
	 * content changes, and onDraw just blits them. The piece buffers are four cells square, so
	 * cells past that edge fall outside the bitmap.
	 */
	private Canvas fallingPieceCanvas;
	private Bitmap shadowPieceBmp;
	private Canvas shadowPieceCanvas;
	private Bitmap nextPieceBmp;
	private Canvas nextPieceCanvas;
	private Bitmap next2PieceBmp;
	private Canvas next2PieceCanvas;
	private Bitmap holdPieceBmp;
	private Canvas holdPieceCanvas;
	private Bitmap myGameBmp;
	private Canvas myGameCanvas;
	private Bitmap oppGameBmp;
	private Canvas oppGameCanvas;
	private Bitmap[] powerupOnButtonBmps_;
	private Bitmap[] powerupOffButtonBmps_;
	private Bitmap oppositeDirectionBmp;
	
	private Matrix matrix_;


	private Bitmap myGameBoundryBmp;
	private Bitmap oppGameBoundryBmp;
	
	private Paint gameBoundryPaint;
	private Paint shadowPaint;
	private Paint scoredLineFont;
	private Paint scoreFont;
	private Paint oppFont;
	/**
	 * Actual view width divided by VIEW_WIDTH, set once in onSizeChanged.
	 */
	private float scale_;
	private Paint textPaint_;
	private int viewWidth;
	private int viewHeight;
	private int nextX;
	private int nextY;
	private int leftColumnWidth;
	private int rightColumnWidth;
	private int scoreX;
	private int scoreY;
	private int holdX;
	private int holdY;

	// Sounds
	private MediaPlayer disappearSound_;
	private MediaPlayer clickSound_;
	private MediaPlayer dropSound_;
	private MediaPlayer teeheeSound_;
	private MediaPlayer ahSound_;

	// Locks
	private final ReentrantReadWriteLock pieceRWL_;
	/**
	 * Each lock pair comes from one ReentrantReadWriteLock. Code that changes the board takes the
	 * board lock before the piece lock, and onDraw uses tryLock on most of them so the UI thread
	 * skips a layer for one frame instead of waiting on the game thread.
	 */
	private final Lock pieceReadLock_;
	private final Lock pieceWriteLock_;
	private final ReentrantReadWriteLock myBoardRWL_;
	private final Lock myBoardReadLock_;
	private final Lock myBoardWriteLock_;
	private final ReentrantReadWriteLock oppBoardRWL_;
	private final Lock oppBoardReadLock_;
	private final Lock oppBoardWriteLock_;
	private final ReentrantReadWriteLock animationRWL_;
	private final Lock animationReadLock_;
	private final Lock animationWriteLock_;
	private final ReentrantReadWriteLock myBoardBmpRWL_;
	private final Lock myBoardBmpReadLock_;
	private final Lock myBoardBmpWriteLock_;
	
	/**
	 * Top-left corners of both boards in view coordinates; the straightDown shake moves myGameY
	 * down 5 px for 100 ms.
	 */
	private int myGameX;
	private int myGameY;
	private int oppGameX;
	private int oppGameY;
	private int myGameWidth;
	private int myGameHeight;
	private int oppGameWidth;
	private int oppGameHeight;
	
	/**
	 * Where the game-over cover is drawn: centered over the player's board, a third of the way
	 * down.
	 */
	private int coverX;
	private int coverY;
	
	private Bitmap cover;
	
	// for handler
	private Handler mHandler;
	/**
	 * Cell images for each board, scaled to that board's cell size and keyed by image prefix plus
	 * id.
	 */
	private TetrisResource myBitmaps;
	private TetrisResource oppBitmaps;

	/**
	 * Running animations; guarded by animationRWL_ because animation threads remove themselves
	 * while onDraw iterates.
	 */
	private ArrayList<Animation> animations;
	
	/**
	 * Side value minus 65536; setSide expects the result to be 0 or 1, and getOppSide flips it.
	 */
	private int side_;
	
	private int currentSide_;

	/**
	 * Sets up only size-independent state: sounds, locks, spec and empty boards. Bitmaps, paints
	 * and the power-up bar need the measured width and are built in onSizeChanged.
	 */
	public GameView(Context context, AttributeSet attrs) {
        
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		requestFocus();
	
		disappearSound_ = MediaPlayer.create(context, R.raw.disappear);
		clickSound_ = MediaPlayer.create(context, R.raw.click);
		dropSound_ = MediaPlayer.create(context, R.raw.drop);
		teeheeSound_ = MediaPlayer.create(context, R.raw.teehee);
		ahSound_ = MediaPlayer.create(context, R.raw.aahhh);

		pieceRWL_ = new ReentrantReadWriteLock();
		pieceReadLock_ = pieceRWL_.readLock();
		pieceWriteLock_ = pieceRWL_.writeLock();
		
		myBoardRWL_ = new ReentrantReadWriteLock();
		myBoardReadLock_ = myBoardRWL_.readLock();
		myBoardWriteLock_ = myBoardRWL_.writeLock();
		oppBoardRWL_ = new ReentrantReadWriteLock();
		oppBoardReadLock_ = oppBoardRWL_.readLock();
		oppBoardWriteLock_ = oppBoardRWL_.writeLock();
		
		animationRWL_ = new ReentrantReadWriteLock();
		animationReadLock_ = animationRWL_.readLock();
		animationWriteLock_ = animationRWL_.writeLock();

		myBoardBmpRWL_ = new ReentrantReadWriteLock();
		myBoardBmpReadLock_ = myBoardBmpRWL_.readLock();
		myBoardBmpWriteLock_ = myBoardBmpRWL_.writeLock();
		
		myBitmaps = new TetrisResource();
		oppBitmaps = new TetrisResource();
		
		String configFile = new String("blocks/gphone/ui/tetris_normal.xml");
		// Both boards are sized from this one spec, so Col and Row also apply to the opponent's
		// board.
		mySpec = Spec.getTetrisConfiguration(this, configFile);
		oppSpec = mySpec;
		
		myBoard = new Integer[mySpec.Col][mySpec.Row];
		oppBoard = new Integer[mySpec.Col][mySpec.Row];

		animations = new ArrayList<Animation>();
	}
	
	/**
	 * Clears both boards and fills the queue with three pieces. The new GameThread is not started
	 * and reports game over until it runs, so moves and touches are ignored until start replaces
	 * it with a running thread.
	 */
	public void resetGame() {

		resetOppBoard();
		resetMyBoard();
		gameThread_ = new GameThread();
		
		pieces_ = new LinkedList<Piece>();
		pieces_.add(CURRENT, getRandomPiece());
		pieces_.add(NEXT, getRandomPiece());
		pieces_.add(NEXT2, getRandomPiece());
		holdPiece = null;
	}



	private void resetMyBoard() {
		for (int i = 0; i < mySpec.Col; i++) {
			for (int j = 0; j < mySpec.Row; j++) {
				myBoard[i][j] = 0;
			}
		}
	}


	private void resetOppBoard() {
		for (int i = 0; i < oppSpec.Col; i++) {
			for (int j = 0; j < oppSpec.Row; j++) {
				oppBoard[i][j] = 0;
			}
		}
	}

	
	
	/**
	 * Needs onSizeChanged (powerUpManager_, oppGameBmp) and resetGame (pieces_) to have run. Board
	 * uploads begin after 500 ms. Any previous executor and refresher are shut down before new
	 * ones replace them, and the game thread starts last so everything it touches already exists.
	 */
	public void start() {

		powerUpManager_.reset();
		
		updateToServerTimer_ = new Timer();
		updateToServerTimer_.schedule(new UpdateToServer(), 500, Core.UPDATE_GAME_BOARD_TIMER);

		drawOppGame();

		if (powerUpExecutor_ != null) {
			powerUpExecutor_.lastWork();
		}
		powerUpExecutor_ = new PowerUpExecutor();

		if (animationRefresher_ != null) {
			animationRefresher_.terminate();
		}
		
		animationRefresher_ = new AnimationRefresher();
		animationRefresher_.start();

		gameThread_ = new GameThread();
		gameThread_.start();
	}

	
	
	
	/**
	 * Draws uniformly among pieceCount ids starting at pieceStartId and throws away a repeat of
	 * the last id; with seven ids and a last id of 3, a draw of 3 is redrawn. The loop needs at
	 * least one id other than the last to end.
	 */
	private Piece getRandomPiece() {

		int id;

		do {
			id = rnd.nextInt(mySpec.pieceCount) + mySpec.pieceStartId;
		} while (id == lastRandomPiece);
		lastRandomPiece = id;
		return Spec.piecesNormal.get(id);
	}

	/**
	 * Stamps the falling piece's current rotation into myBoard with its pieceId. The map string is
	 * read row by row, width characters per row, and cells with a negative X or Y, still above the
	 * board, are left out instead of written.
	 */
	public void merge() {

		myBoardWriteLock_.lock();
		pieceReadLock_.lock();
		
		Piece fallingPiece = pieces_.get(CURRENT);
		int pieceId = fallingPiece.pieceId;
		TetrisPieceRotation rotation = fallingPiece.atDirection[fallingPieceRotation];
		int xStart = fallingPieceCenterX - rotation.centerX;
		int x = xStart;
		int y = fallingPieceCenterY - rotation.centerY;
		int dataPos = 0;

		for (int r = 0; r < rotation.height ; r++) {
			for(int c = 0; c <  rotation.width; c++) {
				if(rotation.map.charAt(dataPos) == '1' && x >= 0 && y >=0) {
					setMyBoardAt(x,y,pieceId);
				}
				x++;
				dataPos++;
			}
			x = xStart;
			y++;
		}

		pieceReadLock_.unlock();
		myBoardWriteLock_.unlock();
	}


	/**
	 * Advances the queue: poll removes the old falling piece, the former NEXT becomes current, and
	 * a new random piece is appended. The new piece gets a random rotation, column Col / 2 and Y =
	 * 2 - height, so a two-row rotation starts at Y 0. With needToSet the removed piece becomes
	 * holdPiece; without it, as from GameThread after a merge, it is discarded. Returns true and
	 * tells the manager to end when the new piece overlaps blocks where it spawns.
	 */
	private boolean setHold(boolean needToSet) {

		boolean ret = false;
		
		// A hold request while the piece is locked changes nothing and returns false, so the
		// caller sees holdPiece still null.
		if (needToSet && !canFallingPieceMove) {
			return ret;
		}
		
		myBoardReadLock_.lock();
		pieceWriteLock_.lock();

		Piece hold = pieces_.poll();
		Piece current = pieces_.get(CURRENT);

		pieces_.addLast(getRandomPiece());
		fallingPieceRotation = rnd.nextInt(current.atDirection.length);
		fallingPieceCenterX = mySpec.Col / 2;
		fallingPieceCenterY = 0 - current.atDirection[fallingPieceRotation].height + 2;

		if (needToSet) {
			holdPiece = hold;
		}
		
		if(!canExists(current.atDirection[fallingPieceRotation], fallingPieceCenterX, fallingPieceCenterY)) {
			ret = true;
			manager_.waitForEnd();
		} 


		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();
		
		return ret;
	}
	
	/**
	 * Puts holdPiece back at the head of the queue as the falling piece and respawns it at the top
	 * with a random rotation. The piece that was falling moves to NEXT, so the queue grows by one.
	 * Returns false only when the current piece cannot move.
	 */
	private boolean getHold() {

		boolean ret = false;
		
		if (!canFallingPieceMove) {
			return ret;
		}
		
		pieceWriteLock_.lock();

		Piece current;

		pieces_.addFirst(holdPiece);
		current = pieces_.get(CURRENT);

		fallingPieceRotation = rnd.nextInt(current.atDirection.length);
		fallingPieceCenterX = mySpec.Col / 2;
		fallingPieceCenterY = 0 - current.atDirection[fallingPieceRotation].height + 2;

		holdPiece = null;
		
		pieceWriteLock_.unlock();
		ret = true;

		return ret;
	}
	
	/**
	 * Scans rows bottom-up. A full row has its item cells added to the power-up bar and is wiped
	 * two cells at a time with a redraw and a 30 ms pause, so the clear is visible. Every row
	 * above then shifts down one and row 0 is filled with zeros. y++ re-checks the same index,
	 * which now holds the row from above. The bound y >= fullLineCount ends early because each
	 * clear leaves one more empty row at the top.
	 */
	private void checkFullLines() {


		int fullLineCount = 0;
		int lastFullLine = 0;

		boolean isFullLine;

		int count;

		int x;

		myBoardWriteLock_.lock();

		for (int y = mySpec.Row - 1; y >= fullLineCount; y--) {

			isFullLine = true;

			for (x = 0; x < mySpec.Col; x++) {
				if (myBoardAt(x, y) == 0) {
					isFullLine = false;
					break;
				}
			}
			
			if (isFullLine) {

				count = 0;
				fullLineCount++;

				for (x = 0; x < mySpec.Col; x++) {
						
					if (isItem(myBoardAt(x, y))) {
						powerUpManager_.addPowerUp(myBoardAt(x, y));
					}

					setMyBoardAt(x, y, 0);
					if (++count >= 2) {
						drawMyGame();
						postInvalidate();

						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						count = 0;
					}

				}

				for (int row = y; row >= 0; row--) {
					for (int col = 0; col < mySpec.Col; col++) {
						setMyBoardAt(col, row, row < 1 ? 0 : myBoardAt(col, row - 1));
					}
				}

				lastFullLine = y;
				y++;
			}
		}

		myBoardWriteLock_.unlock();

		if (fullLineCount > 0) {
			playSound(disappearSound_);
		}
		
		// Rewards by count: four or more lines give text, a random bar power-up, an item planted
		// on the board and id 56 sent to the opponent; three give text, a bar power-up and 55; two
		// plant an item and send 54; one line only plays the sound. PowerUpExecutor turns 54, 55
		// and 56 into one, two and three added rows.
		if (fullLineCount > 3) {

			addTextAnimation("Excellent!");
			powerUpManager_.addRandomPowerUp();
			createRandomPowerUpForBoard();
			manager_.useItem(getOppSide(), 56);
		} else if (fullLineCount > 2) {

			addTextAnimation("Good!");
			powerUpManager_.addRandomPowerUp();
			manager_.useItem(getOppSide(), 55);
		} else if (fullLineCount > 1) {

			createRandomPowerUpForBoard();
			manager_.useItem(getOppSide(), 54);

		} 
		
		if (fullLineCount > 1) {

			final int lineId = lastFullLine;
			// Lines squared minus one: 2 lines score 3, 3 score 8, 4 score 15; single lines never
			// reach here.
			final int score = fullLineCount * fullLineCount * 1 - 1;
			// changeScore
			manager_.changeScore(score);

			// The floating "+score" starts at lineId * myPieceWidth and rises 4 px per frame over
			// 20 frames of 100 ms; alpha drops 12 per frame, reaching 27 at frame 19. It is drawn
			// black, then green at the same spot.
			addAnimation(new Animation(20, 0, 100, new Object[] { score, myGameX + myGameWidth / 2, lineId }, null) {
				
				// These initializers run after the Animation constructor, which has already called
				// initialize(), so only drawSelf can rely on them.
				int x = (Integer) data[1];
				int y = ((Integer)data[2]) * myPieceWidth;
				int score = (Integer) data[0];
				
				@Override
				public void drawSelf(Canvas canvas) {
					scoredLineFont.setColor(0xff000000);
					scoredLineFont.setAlpha(255 - currentFrame * 12);
					canvas.drawText("+" + score, x, (y - currentFrame * 4), scoredLineFont);
					scoredLineFont.setColor(0xff00ff00);
					scoredLineFont.setAlpha(255 - currentFrame * 12);
					canvas.drawText("+" + score, x, (y - currentFrame * 4), scoredLineFont);

				}

				@Override
				public void initialize() {
				}

				@Override
				public void lastWork() {
				}
			});
		}

	}


	/**
	 * Tries the next rotation index, wrapping to 0 after the last. The left, right and bottom edge
	 * tests are done here because canExists treats cells off the board as empty. A blocked
	 * rotation is not shifted to fit: it returns false and leaves the piece unchanged.
	 */
	public boolean rotateRight() {

		boolean ret = false;
		
		if (gameThread_.isGameOver()) {
			return ret;
		}
		

		myBoardReadLock_.lock();
		pieceWriteLock_.lock();

		Piece fallingPiece = pieces_.get(CURRENT);

		int r = fallingPieceRotation + 1;
		if (fallingPiece.atDirection.length <= r) {
			r = 0;
		}

		if (fallingPieceCenterX - fallingPiece.atDirection[r].centerX >= 0
				&& fallingPieceCenterX + (fallingPiece.atDirection[r].width - fallingPiece.atDirection[r].centerX) <= mySpec.Col
				&& fallingPieceCenterY + (fallingPiece.atDirection[r].height - fallingPiece.atDirection[r].centerY) <= mySpec.Row
				&& canExists(fallingPiece.atDirection[r], fallingPieceCenterX, fallingPieceCenterY)) {
			fallingPieceRotation = r;
			ret = true;
		}

		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();

		if (ret) {
			// play rotate sound
			playSound(clickSound_);
			drawFallingPiece();
			drawShadowPiece();
		}
		
		return ret;
	}

	/**
	 * Same checks as rotateRight with the index stepping down and wrapping to the last rotation; a
	 * tap on the board also calls this.
	 */
	public boolean rotateLeft() {

		boolean ret = false;
		
		if (gameThread_.isGameOver()) {
			return ret;
		}
		
		myBoardReadLock_.lock();
		pieceWriteLock_.lock();

		Piece fallingPiece = pieces_.get(CURRENT);

		int r = fallingPieceRotation - 1;
		if (r < 0) {
			r = fallingPiece.atDirection.length - 1;
		}

		if (fallingPieceCenterX - fallingPiece.atDirection[r].centerX >= 0
				&& fallingPieceCenterX + (fallingPiece.atDirection[r].width - fallingPiece.atDirection[r].centerX) <= mySpec.Col
				&& fallingPieceCenterY + (fallingPiece.atDirection[r].height - fallingPiece.atDirection[r].centerY) <= mySpec.Row
				&& canExists(fallingPiece.atDirection[r], fallingPieceCenterX, fallingPieceCenterY)) {
			fallingPieceRotation = r;
			ret = true;
		}

		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();

		if (ret) {

			playSound(clickSound_);
			drawFallingPiece();
			drawShadowPiece();
		}
		
		return ret;
	}

	/**
	 * After the move the left edge is centerX - rotation.centerX - 1, so the "> 0" test keeps it
	 * at column 0 or more; with centerX 1 and rotation.centerX 1 the edge is already 0 and the
	 * move is refused.
	 */
	public boolean moveLeft() {

		boolean ret = false;
		
		if (gameThread_.isGameOver()) {
			return ret;
		}
		
		myBoardReadLock_.lock();
		pieceWriteLock_.lock();
		
		Piece fallingPiece = pieces_.get(CURRENT);

		if (fallingPieceCenterX - fallingPiece.atDirection[fallingPieceRotation].centerX > 0
				&& canExists(fallingPiece.atDirection[fallingPieceRotation], fallingPieceCenterX - 1, fallingPieceCenterY)) {

			fallingPieceCenterX--;
			ret = true;
		}

		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();

		if (ret) {
			drawFallingPiece();
			drawShadowPiece();
		}
		
		return ret;
	}

	/**
	 * centerX plus (width - rotation.centerX) is the column just past the piece; it must stay
	 * below Col so one more step still fits. With Col 10, centerX 8, width 3 and rotation.centerX
	 * 1 the sum is 10 and the move is refused.
	 */
	public boolean moveRight() {

		boolean ret = false;
		
		if (gameThread_.isGameOver()) {
			return ret;
		}
		
		myBoardReadLock_.lock();
		pieceWriteLock_.lock();
		
		Piece fallingPiece = pieces_.get(CURRENT);


		if (fallingPieceCenterX + (fallingPiece.atDirection[fallingPieceRotation].width -fallingPiece.atDirection[fallingPieceRotation].centerX) < mySpec.Col
				&& canExists(fallingPiece.atDirection[fallingPieceRotation], fallingPieceCenterX + 1, fallingPieceCenterY)) {

			fallingPieceCenterX++;
			ret = true;
		}

		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();

		if (ret) {
			drawFallingPiece();
			drawShadowPiece();
		}
		
		return ret;
	}

	/**
	 * Moves one row under the same bottom and overlap tests as straightDown. Only the falling
	 * bitmap is redrawn, since a downward step leaves the shadow's landing row unchanged.
	 */
	public boolean moveDown() {

		boolean ret = false;
		
		if (gameThread_.isGameOver()) {
			return ret;
		}
		
		myBoardReadLock_.lock();
		pieceWriteLock_.lock();

		Piece fallingPiece = pieces_.get(CURRENT);
		
		if (fallingPieceCenterY + (fallingPiece.atDirection[fallingPieceRotation].height - fallingPiece.atDirection[fallingPieceRotation].centerY) < mySpec.Row
				&& canExists(fallingPiece.atDirection[fallingPieceRotation], fallingPieceCenterX, fallingPieceCenterY + 1)) {

			fallingPieceCenterY++;
			ret = true;	
		} 

		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();
		
		if (ret) {
			drawFallingPiece();
		}
		
		return ret;
	}

	/**
	 * Drops the shadow from the falling piece's position to the lowest row where it still fits,
	 * using the same tests as straightDown. It only reads the piece fields; drawShadowPiece holds
	 * the piece read lock around this call.
	 */
	public boolean shadowStraightDown() {

		if (gameThread_.isGameOver()) {
			return false;
		}
		
		myBoardReadLock_.lock();

		Piece fallingPiece = pieces_.get(CURRENT);
		
		synchronized (myBoard) {
			while (shadowPieceCenterY + (fallingPiece.atDirection[fallingPieceRotation].height - fallingPiece.atDirection[fallingPieceRotation].centerY) < mySpec.Row
					&& canExists(fallingPiece.atDirection[fallingPieceRotation], shadowPieceCenterX, shadowPieceCenterY + 1)) {

				shadowPieceCenterY++;
			}
		}

		myBoardReadLock_.unlock();

		return true;
	}

	/**
	 * Drops the piece as far as it fits and clears canFallingPieceMove, so further input is
	 * refused and GameThread leaves its fall loop at its next check, then merges the piece.
	 */
	public boolean straightDown() {

		if (gameThread_.isGameOver()) {
			return false;
		}
		
		myBoardReadLock_.lock();
		pieceWriteLock_.lock();

		canFallingPieceMove = false;
		Piece fallingPiece = pieces_.get(CURRENT);

		while (fallingPieceCenterY + (fallingPiece.atDirection[fallingPieceRotation].height - fallingPiece.atDirection[fallingPieceRotation].centerY) < mySpec.Row
				&& canExists(fallingPiece.atDirection[fallingPieceRotation], fallingPieceCenterX, fallingPieceCenterY + 1)) {
			fallingPieceCenterY++;
		}

		pieceWriteLock_.unlock();
		myBoardReadLock_.unlock();

		drawFallingPiece();
		// play straight drop sound;
		playSound(dropSound_);
		
		// Shake!
		new Thread(new Runnable() {
			// Nudges the board 5 px down for 100 ms and back on a separate thread, giving a shake
			// on the drop.
			public void run() {
				myGameY += 5;

				postInvalidate();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				myGameY -= 5;
				postInvalidate();				
			}
		}).start();
			
		return true;
	}

	/**
	 * True when no filled cell of the rotation, placed with its center at (aX, aY), lands on a
	 * non-zero board cell. Cells above or left of the board are skipped and cells right of or
	 * below it read as 0 through myBoardAt, so only overlap is tested here and callers test the
	 * edges. Returns false when myBoard is null.
	 */
	boolean canExists(TetrisPieceRotation aRotation, int aX, int aY) {

		if (myBoard != null) {

			int xStart = aX - aRotation.centerX;
			int x = xStart;
			int y = aY - aRotation.centerY;
			int dataPos = 0;

			for (int r = 0; r < aRotation.height; r++) {


				for (int c = 0; c < aRotation.width; c++) {

					if (x >= 0 && y >= 0) {
						if (aRotation.map.charAt(dataPos) == '1') {
							if (myBoardAt(x, y) != 0) {
								return false;
							}
						}
					}

					x++;
					dataPos++;
				}

				x = xStart;
				y++;
			}
			return true;
		} 

		return false;

	}

	/**
	 * Layers are drawn in a fixed order so later ones cover earlier ones: power-up bar,
	 * background, score, own board, opponent name and board, shadow and falling piece, previews,
	 * hold, borders, animations, cloud, confirmed power-up icon, and finally the game-over cover.
	 * A layer read under tryLock is skipped for this frame when the game thread holds the write
	 * lock.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// Takes key focus back on every frame so the key handlers keep receiving input.
		requestFocus();

		// All coordinates below are measured from a point topMargin pixels down the view.
		canvas.translate(0, topMargin);
		
		if(powerUpManager_ != null) {
			powerUpManager_.drawSelf(canvas);
		}
		
		canvas.drawBitmap(gameBgBmp, 0, 0, null);

		if (manager_.getUserInfo() != null) {
			canvas.drawText(manager_.getUserInfo().GetScore(), scoreX + leftColumnWidth / 2, scoreY + 50 * scale_, scoreFont);
			
		}

		// Blocking lock: drawMyGame holds this lock's write side while it erases and repaints, so
		// the board is never shown half drawn.
		myBoardBmpReadLock_.lock();
		canvas.drawBitmap(myGameBmp, myGameX, myGameY, null);
		myBoardBmpReadLock_.unlock();

		if (manager_.getOpponentInfo() != null) {
			canvas.drawText(manager_.getOpponentInfo().GetDisplayName(), oppGameX, oppGameY - 10, oppFont);
		}

		if(oppBoardReadLock_.tryLock()) {
			try {
				canvas.drawBitmap(oppGameBmp, oppGameX, oppGameY, null);
			} finally {
				oppBoardReadLock_.unlock();
			}
		}
		
		if(isOnOppositeDirectionPowerUp) {
			canvas.drawBitmap(oppositeDirectionBmp, (viewWidth - oppositeDirectionBmp.getWidth()) / 2,
					(myGameHeight - oppositeDirectionBmp.getHeight()) / 2, null);
		}
		
		Piece fallingPiece = null;
		Piece next = null;
		Piece next2 = null;

		// The three queue entries are read together so the piece layers match one queue state; if
		// the lock is busy, none of them is drawn this frame.
		if (pieceReadLock_.tryLock()) {
			fallingPiece = pieces_.get(CURRENT);
			next = pieces_.get(NEXT);
			next2 = pieces_.get(NEXT2);
			pieceReadLock_.unlock();
		}
		  
		// Bitmaps are placed by subtracting the rotation's center cell so the rotation map's
		// top-left lines up with the board; a center of (5, 3) with rotation center (1, 1) draws
		// at cell (4, 2).
		if (!isMerged && (fallingPiece != null)) {
			// draw shadow piece
			canvas.drawBitmap(shadowPieceBmp, myGameX + (shadowPieceCenterX - fallingPiece.atDirection[fallingPieceRotation].centerX) * myPieceWidth, myGameY
					+ (shadowPieceCenterY - fallingPiece.atDirection[fallingPieceRotation].centerY) * myPieceWidth, null);
			canvas.drawBitmap(fallingPieceBmp, myGameX + (fallingPieceCenterX - fallingPiece.atDirection[fallingPieceRotation].centerX) * myPieceWidth, myGameY
						+ (fallingPieceCenterY - fallingPiece.atDirection[fallingPieceRotation].centerY) * myPieceWidth, null);
			}
		
		// Previews are centered in the left column from the width of rotation 0, the rotation that
		// drawNextPiece renders.
		if (next != null) {
			canvas.drawBitmap(nextPieceBmp, (leftColumnWidth - next.atDirection[0].width * nextPieceWidth) / 2 + nextX, 
					(int)(nextY + 36 * scale_), null);
		}
		
		if (next2 != null) {
			canvas.drawBitmap(next2PieceBmp, (leftColumnWidth - next2.atDirection[0].width * nextPieceWidth) / 2 + nextX, 
					(int)(nextY + 72 * scale_), null);
		}
		
		if (holdPiece != null) {
			canvas.drawBitmap(holdPieceBmp, (int)(holdX + (leftColumnWidth - holdPiece.atDirection[0].width * holdPieceWidth) / 2.0f),
					(int)(holdY + (leftColumnWidth - holdPiece.atDirection[0].height * holdPieceWidth) / 2.0f + 5.0f), null);
		}

		
		canvas.drawBitmap(oppGameBoundryBmp, oppGameX - oppGameBoundry, oppGameY - oppGameBoundry, null);
		canvas.drawBitmap(myGameBoundryBmp, myGameX - myGameBoundry, 0, null);
		
		if (animationReadLock_.tryLock()) {
			for (int i = 0; i < animations.size(); i++) {
				if (animations.get(i).hasMoreFrame()) {
					animations.get(i).drawSelf(canvas);
				}
			}
			animationReadLock_.unlock();
		}

		// Cloud alpha falls with each tap: 40 remaining taps give 240, 20 give 180.
		if (isOnFrozenPowerup && powerUpExecutor_ != null) {
			Bitmap b = powerUpExecutor_.getCloudBmp();
			if (b != null) {
				Paint p = powerUpExecutor_.getCloudPaint();
				p.setAlpha(cloudClicks_ * 3 + 120);
				canvas.drawBitmap(b, (viewWidth - b.getWidth()) / 2, (viewWidth - b.getHeight()) / 2, p);
    			
		        textPaint_.setTextAlign(Paint.Align.CENTER);
		        textPaint_.setTextSize(scale_ * 30);
		        
				// shadow
				textPaint_.setColor(0xff330033);
				canvas.drawText("Tap Tap Tap!", viewWidth / 2 - 2, viewWidth / 4 * 3 - 2, textPaint_);
				textPaint_.setColor(0xffffff66);
				canvas.drawText("Tap Tap Tap!", viewWidth / 2 + 2, viewWidth / 4 * 3 + 2, textPaint_);
			}
		}
		
		// Shows the on-button icon of a confirmed cloud or swap over the opponent's board; the
		// index is the id minus itemStartId, the offset used to fill powerupOnButtonBmps_.
		if(confirmedPowerup_ == 52) {
			Bitmap b = powerupOnButtonBmps_[52 - mySpec.itemStartId];
			canvas.drawBitmap(b, oppGameX, oppGameY + (oppGameHeight - b.getHeight()) / 2, null);
		} else if(confirmedPowerup_ == 53) {
			Bitmap b = powerupOnButtonBmps_[53 - mySpec.itemStartId];
			canvas.drawBitmap(b, oppGameX, oppGameY + (oppGameHeight - b.getHeight()) / 2, null);
		}
	
		if (gameThread_.isGameOver()) {
			canvas.drawBitmap(cover, coverX, coverY, null);
		}
	}

	/**
	 * Repaints the opponent bitmap from scratch: clears it, then draws each non-empty cell's image
	 * scaled to oppPieceWidth at its grid position. Cells whose image lookup returns null stay
	 * blank.
	 */
	private void drawOppGame() {

		oppBoardWriteLock_.lock();

		Bitmap tempBmp = null;
		int x = 0;
		int y = 0;
		int top = x;
		int left = y;

		oppGameBmp.eraseColor(0x00000000);

		for (int posY = 0; posY < oppSpec.Row; posY++) {
			for (int posX = 0; posX < oppSpec.Col; posX++) {
				if (oppBoard[posX][posY] != 0) {

					// find matching bitmap
					tempBmp = oppBitmaps.getImage(oppSpec.imagePrefix + oppBoard[posX][posY]);

					if (tempBmp != null) {
						x = oppPieceWidth * posX + left;
						y = oppPieceWidth * posY + top;
						oppGameCanvas.drawBitmap(tempBmp, null, new Rect(x, y, x + oppPieceWidth, y + oppPieceWidth), null);
					}
				}
			}
		}

		oppBoardWriteLock_.unlock();
	}

	/**
	 * Same as drawOppGame for myBoard. It holds the board write lock so no move reads the board
	 * meanwhile, and the bitmap write lock that onDraw waits on. Both locks are reentrant, which
	 * lets checkFullLines call this while it already holds the board write lock.
	 */
	private void drawMyGame() {
		
		myBoardWriteLock_.lock();
		myBoardBmpWriteLock_.lock();

		Bitmap tempBmp = null;
		int x = 0;
		int y = 0;
		int top = x;
		int left = y;
		
		myGameBmp.eraseColor(0x00000000);
		
		for (int posY = 0; posY < mySpec.Row; posY++) {
			for (int posX = 0; posX < mySpec.Col; posX++) {
				if (myBoardAt(posX, posY) != 0) {

					// find matching bitmap
					tempBmp = myBitmaps.getImage(mySpec.imagePrefix + myBoardAt(posX, posY));
					
					if (tempBmp != null) {
						x = myPieceWidth * posX + left;
						y = myPieceWidth * posY + top;
						myGameCanvas.drawBitmap(tempBmp, null, new Rect(x, y, x + myPieceWidth, y + myPieceWidth), null);
					}
				}
			}
		}

		myBoardBmpWriteLock_.unlock();
		myBoardWriteLock_.unlock();
	}
	
	/**
	 * Renders rotation 0 of the NEXT piece at preview size, walking the map string row by row with
	 * width characters per row.
	 */
	private void drawNextPiece() {
		
		pieceReadLock_.lock();
		
		Bitmap tempBmp;
		Piece nextPiece = pieces_.get(NEXT);
		
		if (nextPiece != null) {
			
			nextPieceBmp.eraseColor(0x00000000);
			
			TetrisPieceRotation oneDirection = nextPiece.atDirection[0];
			int y = 0;
			int x = 0;
			int dataPos = 0;
			
			tempBmp = myBitmaps.getImage(mySpec.imagePrefix + nextPiece.pieceId);
			
			for (int r = 0; r < oneDirection.height; r++) {
				for (int c = 0; c < oneDirection.width; c++) {
					if (oneDirection.map.charAt(dataPos) == '1' && y >= 0) {
						if (tempBmp != null) {
							nextPieceCanvas.drawBitmap(tempBmp, null, new Rect(x, y, x + nextPieceWidth, y + nextPieceWidth), null);
						}
					}
					x += nextPieceWidth;
					dataPos++;
				}
				x = 0;
				y += nextPieceWidth;
			}
		}

		pieceReadLock_.unlock();
	}
	
	/**
	 * Same as drawNextPiece for NEXT2, drawn at alpha 100 so it looks fainter than the first
	 * preview.
	 */
	private void drawNext2Piece() {
		
		pieceReadLock_.lock();
		
		Bitmap tempBmp;
		Piece next2Piece = pieces_.get(NEXT2);
		
		if (next2Piece != null) {
			
			next2PieceBmp.eraseColor(0x00000000);
			
			TetrisPieceRotation oneDirection = next2Piece.atDirection[0];
			int y = 0;
			int x = 0;
			int dataPos = 0;
			
			Paint p = new Paint();
			p.setAlpha(100);
			tempBmp = myBitmaps.getImage(mySpec.imagePrefix + next2Piece.pieceId);
			for (int r = 0; r < oneDirection.height; r++) {
				for (int c = 0; c < oneDirection.width; c++) {
					if (oneDirection.map.charAt(dataPos) == '1' && y >= 0) {
						if (tempBmp != null) {
							next2PieceCanvas.drawBitmap(tempBmp, null, new Rect(x, y, x + nextPieceWidth, y + nextPieceWidth), p);
						}
					}
					x += nextPieceWidth;
					dataPos++;
				}
				x = 0;
				y += nextPieceWidth;
			}
		}

		pieceReadLock_.unlock();
	}


	/**
	 * Copies the falling position, drops it with shadowStraightDown, and outlines each filled cell
	 * in shadowPaint inset by one pixel. Called after sideways moves, rotations, holds and row
	 * changes, which are the events that change the landing spot.
	 */
	private void drawShadowPiece() {

		pieceReadLock_.lock();
		Piece fallingPiece = pieces_.get(CURRENT);

		if (fallingPiece != null) {
			
			shadowPieceCenterX = fallingPieceCenterX;
			shadowPieceCenterY = fallingPieceCenterY;
			
			shadowStraightDown();
			
			shadowPieceBmp.eraseColor(0x00000000);
			
			TetrisPieceRotation oneDirection = fallingPiece.atDirection[fallingPieceRotation];
			int y = 0;
			int x = 0;
			int dataPos = 0;

			for (int r = 0; r < oneDirection.height; r++) {
				for (int c = 0; c < oneDirection.width; c++) {
					if (oneDirection.map.charAt(dataPos) == '1' && y >= 0) {
						shadowPieceCanvas.drawRect(x + 1, y + 1, x + myPieceWidth - 2, y + myPieceWidth - 2, shadowPaint);
					}
					x += myPieceWidth;
					dataPos++;
				}
				x = 0;
				y += myPieceWidth;
			}
		}
		
		pieceReadLock_.unlock();
	}

	/**
	 * Draws cell images unscaled at myPieceWidth steps, which relies on getMyBitmaps having scaled
	 * every image to myPieceWidth.
	 */
	private void drawFallingPiece() {

		pieceReadLock_.lock();

		Bitmap tempBmp;		
		Piece fallingPiece = pieces_.get(CURRENT);

		if (fallingPiece != null) {

			// draw falling piece
			fallingPieceBmp.eraseColor(0x00000000);
			TetrisPieceRotation oneDirection = fallingPiece.atDirection[fallingPieceRotation];
			int y = 0;
			int x = 0;
			int dataPos = 0;
			
			tempBmp = myBitmaps.getImage(mySpec.imagePrefix + fallingPiece.pieceId);
			for (int r = 0; r < oneDirection.height; r++) {
				for (int c = 0; c < oneDirection.width; c++) {
					if (oneDirection.map.charAt(dataPos) == '1' && y >= 0) {
						if (tempBmp != null) {
							fallingPieceCanvas.drawBitmap(tempBmp, x, y, null);
						}
					}
					x += myPieceWidth;
					dataPos++;
				}
				x = 0;
				y += myPieceWidth;
			}		
		} 
		
		pieceReadLock_.unlock();
	}
	
	/**
	 * Renders rotation 0 of holdPiece at hold size; while holdPiece is null the bitmap keeps its
	 * old content, but onDraw does not draw it then.
	 */
	private void drawHoldPiece() {
		
		pieceReadLock_.lock();

		Bitmap tempBmp;
		
		if (holdPiece != null) {
			// draw hold piece
			holdPieceBmp.eraseColor(0x00000000);
			TetrisPieceRotation oneDirection = holdPiece.atDirection[0];
			int y = 0;
			int x = 0;
			int dataPos = 0;
			
			tempBmp = myBitmaps.getImage(mySpec.imagePrefix + holdPiece.pieceId);
			for (int r = 0; r < oneDirection.height; r++) {
				for (int c = 0; c < oneDirection.width; c++) {
					if (oneDirection.map.charAt(dataPos) == '1' && y >= 0) {
						if (tempBmp != null) {
							holdPieceCanvas.drawBitmap(tempBmp, null, new Rect(x, y, x + holdPieceWidth, y + holdPieceWidth), null);
						}
					}
					x += holdPieceWidth;
					dataPos++;
				}
				x = 0;
				y += holdPieceWidth;
			}
		}

		pieceReadLock_.unlock();
	}
	
	/**
	 * Shows centered text that fades in over frames 0 to 4 (alpha 0, 63 up to 252), stays at 255,
	 * fades out from frame 16 (192 down to 3 at frame 19), and rises 3 px per frame. It is drawn
	 * twice: a dark copy offset 2 px under a yellow one.
	 */
	private void addTextAnimation(final String text) {

		addAnimation(new Animation(20, 0, TEXT_ANIMATION_INTERVAL, null, null) {

			Rect bounds;
			private int alphaStep = 63;

			@Override
			public void drawSelf(Canvas canvas) {

				if (currentFrame < 5) {
					textPaint_.setAlpha(currentFrame * alphaStep);
				} else if (currentFrame > 15) {
					textPaint_.setAlpha(255 - (currentFrame - 15) * alphaStep);
				} else {
					textPaint_.setAlpha(255);
				}
				
				int alpha = textPaint_.getAlpha();
				textPaint_.setTextSize(25 * scale_);
				
				// fill in
				textPaint_.setStyle(Paint.Style.FILL);
				
				// shadow
				textPaint_.setColor(0xff330033);
				textPaint_.setAlpha(alpha);
				canvas.drawText(text, viewWidth / 2 + 2, viewWidth / 2 - currentFrame * 3 + 2, textPaint_);
				textPaint_.setColor(0xffffff66);
				textPaint_.setAlpha(alpha);
				canvas.drawText(text, viewWidth / 2, viewWidth / 2 - currentFrame * 3, textPaint_);
			}

			@Override
			public void initialize() {
				// bounds has no field initializer, so the value set here, during the Animation
				// constructor, is kept; alphaStep does have one and is assigned only after this
				// runs.
				bounds = new Rect();
				textPaint_.getTextBounds(text, 0, text.length(), bounds);
			}

			@Override
			public void lastWork() {

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (handleKeyDown(keyCode) == true) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @return true if the key was handled and consumed, or else false
	 */
	public boolean handleKeyDown(int keyCode) {

		requestFocus();
		
		// While the cloud covers the board, keys are refused and onKeyDown passes them to View.
		if (isOnFrozenPowerup) {
			return false;
		}
		
		// Keys act only while the piece is live; code -1 rotates right and DPAD_UP rotates left.
		// Left and right are swapped while the opposite-direction power-up is on, and those two
		// invalidate even when the move was refused.
		if (canFallingPieceMove) {
			switch (keyCode) {

			// Rotate Right
			case -1:
				if (rotateRight()) {
					invalidate();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (rotateLeft()) {
					invalidate();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (moveDown()) {
					invalidate();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(isOnOppositeDirectionPowerUp) {
					moveRight();
				} else {
					moveLeft();
				}
				invalidate();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(isOnOppositeDirectionPowerUp) {
					moveLeft();
				} else {
					moveRight();
				}
				invalidate();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (straightDown()) {
					invalidate();
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// During the cloud, every ACTION_DOWN anywhere counts as one tap and all piece control is
		// off; when the count reaches 0 the effect ends and the opponent is told through
		// notifyCloudOver.
		if (gameThread_.isGameOver()) {
			return super.onTouchEvent(event);
		} else if(isOnFrozenPowerup) {
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				return super.onTouchEvent(event);
			cloudClicks_ --;
			invalidate();
			if(cloudClicks_ <= 0) {
				cloudClicks_ = 0;
				isOnFrozenPowerup = false;
				powerUpExecutor_.notifyCloudOver();
			}
			return super.onTouchEvent(event);
		}
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isTouchForPiece = false;
			isPieceMovedByTouch = false;
			isStraightDownLocked = false;
			
			// A press goes first to the power-up bar, then to the hold box, and only then starts a
			// drag on the piece.
			if (!powerUpManager_.handleTouch(x, y)) {
				// determine if user is clicking hold
				if (x > holdX && x < holdX + rightColumnWidth && y > holdY && y < holdY + rightColumnWidth) {
					if (!usedHold) {
						// The hold box is a square as wide as the right column at (holdX, holdY).
						if (holdPiece == null) {
							// setHold returns the game-over flag; a refused hold leaves holdPiece empty.
							setHold(true);
							if (holdPiece != null) {
								usedHold = true;
							}
						} else {
							if (usedHold = getHold()) {
								usedHold = true;
							}
						}

						// Every piece layer is redrawn because a hold can change the falling,
						// queued and held pieces at once.
						drawFallingPiece();
						drawShadowPiece();
						drawNextPiece();
						drawNext2Piece();
						drawHoldPiece();
					}

					return super.onTouchEvent(event);
				}

				if (canFallingPieceMove) {
					// A drag is tracked only when it starts while the piece can still move.
					isTouchForPiece = true;
					lastX = x;
					lastY = y;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isTouchForPiece && canFallingPieceMove) {
				handleMove((float) x, (float) y);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A press and release with no step in between counts as a tap and rotates left.
			if (isTouchForPiece && !isPieceMovedByTouch && canFallingPieceMove) {
				rotateLeft();
				invalidate();
			}
			break;
		}
		
		
		return super.onTouchEvent(event);
	}

	
	/**
	 * Vertical drags win over horizontal ones. Past DOWN_DISTANCE the piece steps down; past
	 * STRAIGHT_DISTANCE in one move it drops instantly, but only once per gesture. A horizontal
	 * offset past RIGHT_DISTANCE either way steps one column, swapped under the opposite-direction
	 * power-up. The reference point resets after each step, so at scale 1 a steady 40 px drag to
	 * the right gives about two steps.
	 */
	private void handleMove(float nowX, float nowY) {

		float offsetX = nowX - lastX;
		float offsetY = nowY - lastY;

		
		if (offsetY > DOWN_DISTANCE) {
			if (offsetY > STRAIGHT_DISTANCE) {
				if (!isStraightDownLocked) {
					straightDown();
					isStraightDownLocked = true;
				}
			} else {
				moveDown();
			}

			lastX = nowX;
			lastY = nowY;
			isPieceMovedByTouch = true;
			invalidate();
			return;
		}

		if (Math.abs(offsetX) > RIGHT_DISTANCE) {
			if (offsetX > 0) {
				if(!isOnOppositeDirectionPowerUp) {
					moveRight();
				} else {
					moveLeft();
				}
			} else {
				if(isOnOppositeDirectionPowerUp) {
					moveRight();
				} else {
					moveLeft();
				}
			}

			lastX = nowX;
			lastY = nowY;
			isPieceMovedByTouch = true;
			invalidate();
		}
		
	}

	/**
	 * Builds all size-dependent state once. scale_ is width / 320, so 1.5 at 480 px. Int fields
	 * multiplied by it are truncated, so myPieceWidth 18 becomes 27 and the board is 27 * Col
	 * pixels wide. Cell images are loaded right after each cell width is known, and side panel
	 * images are scaled by the same matrix.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		
		if (!isOnSizeChangedCalled) {
			isOnSizeChangedCalled = true;
		} else {
			return;
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		
		
		viewWidth = w;
        viewHeight = h;
        		
		scale_ = (float)viewWidth / (float)VIEW_WIDTH;
		
		nextPieceWidth *= scale_;
		holdPieceWidth *= scale_;
		myPieceWidth *= scale_;
		myGameWidth = myPieceWidth * mySpec.Col;
		myGameHeight = myPieceWidth * mySpec.Row;
		
		getMyBitmaps();
		
		oppPieceWidth *= scale_;
		oppGameWidth = oppPieceWidth * oppSpec.Col;
		oppGameHeight = oppPieceWidth * oppSpec.Row;
	
		getOppBitmaps();
		
		// The board starts 64 reference pixels from the left, leaving room for the next/hold
		// column.
		myGameX = (int) (64 * scale_); 
		
		myGameBoundry *= scale_;
		myGameY = myGameBoundry;
		
		oppGameBoundry *= scale_;
		// The opponent board hugs the right edge, and its bottom lines up with the player's board.
		oppGameX = viewWidth - oppGameWidth - oppGameBoundry; 
		oppGameY = myGameY + myGameHeight - oppGameHeight;
		
		matrix_ = new Matrix();
		matrix_.setScale(scale_, scale_);
		
        Bitmap b;
        
        // Side Panel
		// Next Holder
        b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.game_next));
		Bitmap nextHolder = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, false);
		
		nextX = 0;
		nextY = myGameY + (int)(27 * scale_); 

		// Score Holder
	    b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.game_score));
		Bitmap scoreHolder = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, false);
		scoreX = myGameX + myGameWidth + myGameBoundry; 
		scoreY = nextY;
		
		// Hold Holder
        b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.game_hold));
		Bitmap holdHolder = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, false);
		
		holdX = nextX;
		// The hold box sits two next-holder heights below the next box in the same column.
		holdY = nextY + nextHolder.getHeight() * 2;
		
		b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.board_cover));

		leftColumnWidth = nextHolder.getWidth();
		rightColumnWidth = scoreHolder.getWidth();
		
		cover = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, false);
		coverX = myGameX + (myGameWidth - cover.getWidth()) / 2;
		coverY = myGameY + myGameHeight / 3;

		gameBoundryPaint = new Paint();
		gameBoundryPaint.setColor(0xff888888);
		gameBoundryPaint.setStyle(Paint.Style.STROKE);
		gameBoundryPaint.setStrokeWidth(myGameBoundry);
		
		shadowPaint = new Paint();
		shadowPaint.setColor(0xffffff00);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(1);
		shadowPaint.setAlpha(128);

		scoredLineFont = new Paint();
		scoredLineFont.setAntiAlias(true);
		scoredLineFont.setTextSize(scale_ * 30);
		scoredLineFont.setTypeface(Typeface.SANS_SERIF);
		scoredLineFont.setStrokeWidth(2);
		scoredLineFont.setColor(0xff00349d);

		scoreFont = new Paint();
		scoreFont.setAntiAlias(true);
		scoreFont.setTextSize(scale_ * 14);
		scoreFont.setTypeface(Typeface.SANS_SERIF);
		scoreFont.setColor(0xffffdb39);
		scoreFont.setTextAlign(Paint.Align.CENTER);
		
		oppFont = new Paint();
		oppFont.setAntiAlias(true);
		oppFont.setTextSize(scale_ * 12);
		oppFont.setTypeface(Typeface.SANS_SERIF);
		oppFont.setColor(0xff00349d);
		oppFont.setTextAlign(Paint.Align.LEFT);

        textPaint_ = new Paint();
        textPaint_.setTextAlign(Paint.Align.CENTER);
        textPaint_.setAntiAlias(true);
        textPaint_.setColor(0xff330033);
        textPaint_.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
		myGameBmp = Bitmap.createBitmap(myGameWidth, myGameHeight, Bitmap.Config.ARGB_8888);
		myGameCanvas = new Canvas(myGameBmp);
		oppGameBmp = Bitmap.createBitmap(myGameWidth, myGameHeight, Bitmap.Config.ARGB_8888);
		oppGameCanvas = new Canvas(oppGameBmp);	

		// Falling and shadow buffers are four cells of myPieceWidth square; the previews and hold
		// use their own smaller cell widths.
		fallingPieceBmp = Bitmap.createBitmap(myPieceWidth * 4, myPieceWidth * 4, Bitmap.Config.ARGB_8888);
		fallingPieceCanvas = new Canvas(fallingPieceBmp);
		shadowPieceBmp = Bitmap.createBitmap(myPieceWidth * 4, myPieceWidth * 4, Bitmap.Config.ARGB_8888);
		shadowPieceCanvas = new Canvas(shadowPieceBmp);
		
		nextPieceBmp = Bitmap.createBitmap(nextPieceWidth * 4, nextPieceWidth * 4, Bitmap.Config.ARGB_8888);
		nextPieceCanvas = new Canvas(nextPieceBmp);	
		
		next2PieceBmp = Bitmap.createBitmap(nextPieceWidth * 4, nextPieceWidth * 4, Bitmap.Config.ARGB_8888);
		next2PieceCanvas = new Canvas(next2PieceBmp);
		
		holdPieceBmp = Bitmap.createBitmap(holdPieceWidth * 4, holdPieceWidth * 4, Bitmap.Config.ARGB_8888);
		holdPieceCanvas = new Canvas(holdPieceBmp);
		
		// Create a background bmp
		gameBgBmp = Bitmap.createBitmap(viewWidth, myGameHeight + myGameBoundry * 2 + myGameBoundry, Bitmap.Config.ARGB_8888);
		gameBgCanvas = new Canvas(gameBgBmp);
		
		b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.gamebg));
		
		gameBgCanvas.drawBitmap(Bitmap.createScaledBitmap(b, myGameWidth, myGameHeight, false), myGameX, myGameY, null);
		gameBgCanvas.drawBitmap(Bitmap.createScaledBitmap(b, oppGameWidth, oppGameHeight, false), oppGameX, oppGameY, null);
		gameBgCanvas.drawBitmap(nextHolder, nextX, nextY, null);
		gameBgCanvas.drawBitmap(scoreHolder, scoreX, scoreY, null);
		gameBgCanvas.drawBitmap(holdHolder, holdX, holdY, null);
		
		powerupOnButtonBmps_ = new Bitmap[mySpec.itemCount];
		powerupOffButtonBmps_ = new Bitmap[mySpec.itemCount];
		
		
		int powerup;
		// One on and one off button per item id, indexed by id minus itemStartId.
		for (powerup = 0; powerup < mySpec.itemCount; powerup++) {
			b = BitmapFactory.decodeStream(getResources().openRawResource(getPowerupOnBtnResource(powerup)));
			powerupOnButtonBmps_[powerup] = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, true);
		
			b = BitmapFactory.decodeStream(getResources().openRawResource(getPowerupOffBtnResource(powerup)));
			powerupOffButtonBmps_[powerup] = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, true);
		}
		
        // Each GameView scales its own thresholds once; they are touch distances in pixels compared
        // against raw MotionEvent offsets.
        ROTATION_DISTANCE *= scale_;
        // Done after scale_ is known; like the cell sizes, these thresholds are scaled only once
        // because this method returns early on later calls.
        DOWN_DISTANCE *= scale_;
        LEFT_DISTANCE *= scale_;
        RIGHT_DISTANCE *= scale_;
        STRAIGHT_DISTANCE *= scale_;
        
        b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.my_game_boundry));
		myGameBoundryBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, true);
        
        b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.opp_game_boundry));
        
        oppGameBoundryBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, true);
            
        b = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.opposite_direction_cover));
        oppositeDirectionBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix_, true);
        
        // init PowerUpManager here has this two params have been setup
        if(powerUpManager_ == null) {
        	// Created last because its constructor reads scale_, the view size, the board height
        	// and the button bitmaps made above.
        	powerUpManager_ = new PowerUpManager();
        }
	}
	
	/**
	 * Maps an index to the on-button drawable for item id index + itemStartId when that id is 50
	 * to 53; any other id returns 0.
	 */
	private int getPowerupOnBtnResource(int piece) {
		int item = piece + mySpec.itemStartId;

		if (item == 50) {
			return R.drawable.lightning_on_btn;
		} else if (item == 51) {
			return R.drawable.turtle_on_btn;
		} else if (item == 52) {
			return R.drawable.cloud_on_btn;
		} else if (item == 53) {
			return R.drawable.hint_on_btn;
		}
		return 0;
	}
	
	/**
	 * Same mapping as getPowerupOnBtnResource, for the off-button drawables.
	 */
	private int getPowerupOffBtnResource(int piece) {
		int item = piece + mySpec.itemStartId;

		if (item == 50) {
			return R.drawable.lightning_off_btn;
		} else if (item == 51) {
			return R.drawable.turtle_off_btn;
		} else if (item == 52) {
			return R.drawable.cloud_off_btn;
		} else if (item == 53) {
			return R.drawable.hint_off_btn;
		}
		return 0;
	}
	
	public TetrisResource getResource() {
		
		return myBitmaps;
	}
	
    
    /**
     * Loads each item and piece cell image by finding the R.drawable field named prefix + id
     * through reflection, scales it to myPieceWidth square, and stores it under that same name,
     * the key the draw methods use. A failure is printed and ends the loading, so later ids in
     * that call get no image and their cells are skipped when drawn.
     */
    void getMyBitmaps() {

    	int imageId;
    	String prefix;
    	
    	try {
    		prefix = mySpec.imagePrefix;
    		
    		for (imageId = mySpec.itemStartId; imageId < mySpec.itemStartId + mySpec.itemCount; imageId++) {
			    myBitmaps.putImage(prefix + imageId, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.class.getField(prefix + imageId).getInt(null))), myPieceWidth, myPieceWidth, false));
			}

			for (imageId = mySpec.pieceImgStartId; imageId < mySpec.pieceImgCount + mySpec.pieceImgStartId; imageId++) {
				myBitmaps.putImage(prefix + imageId, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.class.getField(prefix + imageId).getInt(null))), myPieceWidth, myPieceWidth, false));
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Same loading for the opponent's cells, scaled to oppPieceWidth.
     */
    void getOppBitmaps() {

    	int imageId;
    	String prefix;
    	
    	try {
    		prefix = oppSpec.imagePrefix;
    		
    		for (imageId = oppSpec.itemStartId; imageId < oppSpec.itemStartId + oppSpec.itemCount; imageId++) {
			    oppBitmaps.putImage(prefix + imageId, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.class.getField(prefix + imageId).getInt(null))), oppPieceWidth, oppPieceWidth, false));
			}

			for (imageId = oppSpec.pieceImgStartId; imageId < oppSpec.pieceImgCount + oppSpec.pieceImgStartId; imageId++) {
				oppBitmaps.putImage(prefix + imageId, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.class.getField(prefix + imageId).getInt(null))), oppPieceWidth, oppPieceWidth, false));
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Queues a received power-up for the game loop; the executor exists only after start.
     */
    public void onReceivePowerUp(int item) {
    	powerUpExecutor_.add(item);
    }
    
    /**
     * Stores the id for onDraw's overlay and asks for a redraw from any thread.
     */
    public void onReceivePowerUpConfirmed(int item) {
    	confirmedPowerup_ = item;
    	postInvalidate();
    }
    
    /**
     * Spends a bar power-up: id 50 is queued on this player's own executor, which removes three
     * rows; 51, 52 and 53 are sent to the opponent's side with a text. It always returns true, so
     * handleTouch clears the slot for any id.
     */
    private boolean usePowerUp(int item) {

    	int oppSide;
    	oppSide = getOppSide();
    	
    	switch (item) {
    	case 50:
    		playSound(teeheeSound_);
    		powerUpExecutor_.add(item);
    		break;
    	case 51:
    		playSound(teeheeSound_);
    		addTextAnimation("Oppo. +3 Levels!");
    		manager_.useItem(oppSide, item);
    		break;
    	case 52:
    		playSound(teeheeSound_);
    		addTextAnimation("Oppo. Frozen!");
    		manager_.useItem(oppSide, item);
    		break;
    	case 53:
    		playSound(teeheeSound_);
    		addTextAnimation("Oppo. Swap Directions!");
    		manager_.useItem(oppSide, item);
    		break;
    	}

    	return true;
    }
    
    private boolean isItem(int n) {

    	
    	if(n >= mySpec.itemStartId && n < mySpec.itemStartId + mySpec.itemCount) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Picks an item by rejection: a candidate is kept when its possiblity is at least a draw from
     * 0 to 9, so possiblity 3 passes 4 times in 10 and 9 always passes. The item goes into a
     * random column, in the cell directly above the highest block found from row 1 down; if the
     * column has no block below row 0, nothing is placed.
     */
    private void createRandomPowerUpForBoard() {
    	
    	int posibility;
    	int item;
    	do {
    		item = rnd.nextInt(mySpec.itemCount) + mySpec.itemStartId;
    		Piece p = Spec.piecesItem.get(item);
    		posibility = p.possiblity;
    	} while (posibility < rnd.nextInt(10));
    	
    	
        myBoardWriteLock_.lock();
        
        int col = rnd.nextInt(mySpec.Col);
        
        for (int row = 1; row < mySpec.Row; row++) {
            if (myBoardAt(col, row) != 0) {
                setMyBoardAt(col, row - 1, item);
                break;
            }
        }
        
        myBoardWriteLock_.unlock();
    }
    

    /**
     * Pushes the stack up by n rows. The falling piece is lifted n rows to keep its place relative
     * to the stack, any block in the top n rows means a loss once the shift is done, and n new
     * rows with value 9 in alternate columns fill the bottom.
     */
    private void addPieceLevel(int n) {

    	if (gameThread_.isGameOver()) {
			return;
		}
    	
		pieceWriteLock_.lock();
		
		fallingPieceCenterY -= n;
		
		pieceWriteLock_.unlock();
		
		myBoardWriteLock_.lock();
		boolean lose = false;
		int row;
		int col;
		
		for(row = 0; row < n;row++) {
            for (col = 0; col < mySpec.Col; col++) {
                if (myBoardAt(col, row) != 0) {
                    lose = true;
                    break;
                }
            }
            
            if(lose) {
            	break;
            }
		}

		// Copies top-down, so each source row is read before it is overwritten.
		for (row = 0; row < mySpec.Row - n; row++) {
			for (int c = 0; c < mySpec.Col; c++) {
				setMyBoardAt(c, row, myBoardAt(c, row + n));
			}
		}

		int start;
		// row continues from Row - n, left by the shift loop, so the new rows go at the bottom.
		// Each starts its pattern opposite to column 0 of the row above: when that cell is filled,
		// the new row leaves column 0 empty, so the gaps alternate.
		for (int r = 0; r < n; r++) {
				
			if (myBoardAt(0, row - 1) != 0) {
				start = 1;
			} else {
				start = 0;
			}

			for (int c = 0; c < mySpec.Col; c++) {
				if(c % 2 == start) {
					setMyBoardAt(c, row, 9);
				} else {
					setMyBoardAt(c, row, 0);
				}
			}

            row++;
		}

		myBoardWriteLock_.unlock();
		
		drawShadowPiece();
		drawMyGame();
		if(lose) {
			gameThread_.gameOver();
			manager_.waitForEnd();
		}

    }
    
    /**
     * Shifts everything down n rows, copying bottom-up so no source row is overwritten before it
     * is read; the bottom n rows fall off and the top n are cleared. The falling piece stays where
     * it is.
     */
    private void removePieceLevel(int n) {

    	if (gameThread_.isGameOver()) {
			return;
		}
    	
    	
		myBoardWriteLock_.lock();
		
		for (int r = mySpec.Row - n - 1; r >= 0; r--) {
			for (int c = 0; c < mySpec.Col; c++) {
				setMyBoardAt(c, r + n, myBoardAt(c, r));
			}
		}

		for (int r = 0; r < n; r++) {

			for (int c = 0; c < mySpec.Col; c++) {
				setMyBoardAt(c, r, 0);
			}
		}
		
		myBoardWriteLock_.unlock();
		
		drawShadowPiece();
		drawMyGame();
    }
    
    public void setSide(int side) {

    	// Stores side minus 65536; when the result is not 0 or 1 an error is logged, but the value
    	// is still stored.
    	side_ = side - 65536;
    	if (side_ < 0 || side_ > 1) {
    		Log.e("Error in setSide", "");
    	}
    	
    }
    
    public int getSide() {

    	return side_ + 65536;
    }
    
    public boolean getIsGameOver() {
    	
    	return gameThread_.isGameOver();
    }

    /**
     * Stops the game loop and shuts down the executor, which drops queued power-ups and ends any
     * cloud or swap effect.
     */
    public void gameOver() {

    	gameThread_.gameOver();
    	
    	powerUpExecutor_.lastWork();
    }
    
    public void setCurrentSide(int side) {
    	currentSide_ = side - 65536;
    }
    
    public int getCurrentSide() {
    	return currentSide_ + 65536;
    }

	private Integer myBoardAt(int x, int y) {
		
		try {
			return myBoard[x][y];
		} catch (Exception e) {
			// cells outside the board read as empty
			return 0;
		}
	}
	
	private void setMyBoardAt(int x, int y, Integer s) {
		myBoard[x][y] = s;
	}    
	 
    private void notifyHandler(int what, Object obj) {

		Message m = new Message();
		m.what = what;
		m.obj = obj;
		mHandler.sendMessage(m);
	}
    
    public void setManager(Core manager) {
    	manager_ = manager;
    }
    
    public void setHandler(Handler handler){
		mHandler = handler;
	}

    public int getOppSide() {
    	// Flips 0 and 1 and adds the offset back: side_ 0 gives 65537 and side_ 1 gives 65536.
    	return (byte)(1 - side_) + 65536;
    }
    
    public void terminateAnimationRefresher() {
      if (animationRefresher_ != null) {
        animationRefresher_.terminate();
      }

    }

    /**
     * Combines redraw requests: register only sets a flag, and the loop posts at most one
     * invalidate every 30 ms, however many animations asked. terminate ends the loop, after which
     * one last invalidate is posted.
     */
    public class AnimationRefresher
        extends Thread {

      private volatile boolean isRunning_ = true;
      private int globalFrame_ = 0;
      private boolean needUpdate_ = true;

      public void run() {
        while (isRunning_) {
          try {
            if (needUpdate_) {
              postInvalidate();
              needUpdate_ = false;
            }

            sleep(ANIMATION_REFRESH_RATE);
          }
          catch (InterruptedException e) {
          }
        }

        postInvalidate();
      }

      public int globalFrame() {
        return globalFrame_;
      }

      public void terminate() {
        isRunning_ = false;
      }

      public void register() {
        needUpdate_ = true;
      }
    }
    
    /**
     * Gate for a group of animations: register counts each one, waitForStart holds them until
     * start, unregister counts them down, and waitForAll blocks until none remain. prepare pauses
     * the group and sets the count to 0, so it belongs before the group registers.
     */
    public class AnimationLock {
    	private int runningAnimationCount_ = 0;
    	private boolean isPaused_ = true;
    	private Object startLock_ = new Object();
    	private Object endLock_ = new Object();
    	private String name_;
    	
    	AnimationLock(String name) {
    		name_ = name;
    	}
    	
    	public void register() {
    		synchronized (endLock_) {
    			runningAnimationCount_ ++;
    		}
    	}
    	
    	public void waitForStart() {
    		synchronized (startLock_) {
    			while (isPaused_) {
    				try {
						startLock_.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
    			}
    		}
    	}
    	
    	public void unregister() {
    		synchronized (endLock_) {
    			-- runningAnimationCount_;
    			endLock_.notify();
    		}
    	}
    	
    	public void prepare() {
    		synchronized (startLock_) {
    			isPaused_ = true;
    			runningAnimationCount_ = 0;
    		}
    	}
    	
    	public void start() {
    		synchronized (startLock_) {
    			isPaused_ = false;
    			startLock_.notifyAll();
    		}
    	}
    	
    	public void waitForAll() {

    		synchronized (endLock_) {
    			
    			while(runningAnimationCount_ > 0) {
					try {
						endLock_.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
    		}
    	}
    	
    	public boolean isAllFinished() {

    		synchronized (endLock_) {
    			return runningAnimationCount_ > 0 ? false : true;
    		}
    	}
    	
    }
    
    /**
     * Each animation is its own thread. After an optional wait it steps currentFrame through
     * totalFrames frames, interval ms apart, asking the refresher for a redraw on each; onDraw
     * calls drawSelf only while hasMoreFrame is true. The constructor calls initialize before
     * subclass field initializers run, so initialize should set only fields that have no
     * initializer.
     */
    public abstract class Animation
      extends Thread {

      int totalFrames;
      int interval;
      int wait;
      Object[] data;
      int currentFrame;
      AnimationLock lock;
      boolean hasMoreFrame;
      boolean isRepeatable;

      public Animation(int totalF, int w, int i, Object[] o, AnimationLock l) {
        totalFrames = totalF;
        interval = i;
        wait = w;
        data = o;
        currentFrame = 0;
        lock = l;
        hasMoreFrame = false;
        isRepeatable = false;
        initialize();
      }

      public boolean hasMoreFrame() {
        return hasMoreFrame;
      }

      public void register() {
        if (lock != null) {
          lock.register();
        }
      }

      public abstract void drawSelf(Canvas canvas);

      public abstract void initialize();

      public abstract void lastWork();

      public void run() {
        try {
          if (lock != null) {
            lock.waitForStart();
          }

          // canDraw returns true here; a subclass can override it to end the frames early, which
          // also stops a repeatable animation.
          if (canDraw()) {
            hasMoreFrame = true;
            
            if (wait > 0) {
              sleep(wait);
            }
            
            do {
              for (currentFrame = 0; currentFrame < totalFrames && canDraw(); currentFrame++) {
                animationRefresher_.register();
                sleep(interval);
              }
            } while (canDraw() && isRepeatable);
            
            lastWork();
          }

          // draw one more frame to remove last one
          animationRefresher_.register();
          sleep(ANIMATION_REFRESH_RATE);

          if (lock != null) {
            lock.unregister();
          }

          // Removed under the write lock so onDraw's loop over animations never sees the list
          // change mid-iteration.
          animationWriteLock_.lock();
          animations.remove(this);
          animationWriteLock_.unlock();

          hasMoreFrame = false;
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      public boolean canDraw() {
        return true;
      }

      public void setRepeatable(boolean b) {
        isRepeatable = b;
      }
    }
    
    /**
     * Starts the thread while holding the write lock, so the animation is already in the list when
     * onDraw can next iterate; the thread's own removal waits until this lock is released.
     */
    private void addAnimation(Animation a) {
    	animationWriteLock_.lock();
    	animations.add(a);
    	a.register();
    	a.start();
    	animationWriteLock_.unlock();
    }
    
    /**
     * isGameOver starts true, so a thread that is created but not started reports the game as over
     * and input is refused. Each pass spawns the next piece, redraws every layer, then applies one
     * queued power-up and moves down once per second until the piece stops, then merges and scores
     * it. When the game ends it cancels board uploads and stops the refresher.
     */
    private class GameThread
    		extends Thread {
    	
    	 private boolean isGameOver = true;

		 public GameThread() {
		 }
		
		 public void gameOver() {
			 isGameOver = true;
		 }
		
		 public boolean isGameOver() {
			 return isGameOver;
		 }

		@Override
		public void run() {

			isGameOver = false;

			while (!isGameOver) {

				isMerged = false;

				if (!isGameOver) {
					// setHold(false) discards the merged piece and spawns the next one; true means
					// the new piece cannot fit, which ends the game. On the first pass this
					// discards the CURRENT piece filled by resetGame, so play starts with the
					// former NEXT.
					isGameOver = setHold(false);
					if (isGameOver) {
						break;
					}
				}

				drawMyGame();
				drawFallingPiece();
				drawShadowPiece();
				drawNextPiece();
				drawNext2Piece();
				postInvalidate();

				canFallingPieceMove = true;
				usedHold = false;
				
				while (!(isGameOver) && canFallingPieceMove) {
					
					// At most one received power-up is applied per fall step, between moves.
					powerUpExecutor_.useOnePowerUp();

					if(moveDown()) {
						// The swap countdown goes down once per successful fall step, but not
						// while the cloud is up; at one step per second, 20 steps last about 20
						// seconds.
						if(!isOnFrozenPowerup) {
							if(isOnOppositeDirectionPowerUp) {
								oppositeDirectionMoves_ --;
								if(oppositeDirectionMoves_ <= 0) {
									oppositeDirectionMoves_ = 0;
									isOnOppositeDirectionPowerUp = false;
									powerUpExecutor_.notifyOppoDirectionOver();
								}
							}
						} 
						
						try {
							Thread.sleep(1000);
						} catch (Throwable t) {
						}
					} else {
						canFallingPieceMove = false;
					}
					
					postInvalidate();
				}

				if (!isGameOver) {
					merge();
					isMerged = true;

					checkFullLines();

					// Lets the next UpdateToServer tick send the new board.
					isMyBoardNeedUpdate = true;

				} else {
					break;
				}
			}

			updateToServerTimer_.cancel();
			animationRefresher_.terminate();
		}

	}

    /**
     * Queues power-up ids received from the opponent or from usePowerUp and applies them one at a
     * time from the game loop. The queue is synchronized because add is called from other threads.
     * Cloud and swap are exclusive: one that arrives while either is active goes back to the end
     * of the queue and is retried on a later step.
     */
    public class PowerUpExecutor {
    	
    	public static final int MAX_CLOUD_CLICKS = 40;
    	public static final int MAX_OPPOSITE_DIRECTION_MOVES = 20;	
    	private LinkedList<Integer> receivedPowerUps_;
    	
    	private boolean isRunning_;
    	private Bitmap cloudBmp_;
    	private Paint cloudPaint_;
    	
    	public PowerUpExecutor() {
    		receivedPowerUps_ = new LinkedList<Integer>();
    		isOnFrozenPowerup = false;
    		isRunning_ = true;
    		cloudBmp_ = null;
    	}
    	
    	public void useOnePowerUp() {
    		
    		Integer powerup;
    		
    		synchronized(receivedPowerUps_) {

    			// Once lastWork has run, no queued id is applied.
    			if(!isRunning_ || receivedPowerUps_.size() == 0) {
    				return;
    			}

    			powerup = receivedPowerUps_.poll();
    		}
    		
    		if(powerup == null) {
    			return;
    		}
    		
    		switch(powerup) {
    			case 50:
    				addTextAnimation("-3 Levels!");
    				removePieceLevel(3);
    				break;
    			case 51:
    				playSound(ahSound_);
    				addTextAnimation("+3 Levels!");
    				addPieceLevel(3);
    				break;
    			case 52:
    				
    				if(isOnFrozenPowerup || isOnOppositeDirectionPowerUp) {
    					add(powerup);
    					break;
    				}
  			
    				playSound(ahSound_);
    				manager_.confirmPowerUp(getOppSide(), powerup);
    				
    				// reset cloud click
    				cloudClicks_ = MAX_CLOUD_CLICKS;
    				// Picks one of eight emoticon images from draws 0 to 7, where 0 falls through
    				// to emo_8; both axes are scaled by the same width ratio, so the image spans
    				// the view width and keeps its aspect.
    				Bitmap b = BitmapFactory.decodeStream(getResources().openRawResource(getCloudResource(rnd .nextInt(8))));
    				Matrix m = new Matrix();
    				m.setScale((float) viewWidth / b.getWidth(), (float) viewWidth / b.getWidth());
    				cloudBmp_ = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    				cloudPaint_ = new Paint();
    				
    				isOnFrozenPowerup = true;
    				break;
    			case 53:
    				if(isOnFrozenPowerup || isOnOppositeDirectionPowerUp) {
    					add(powerup);
    					break;
    				}
    				playSound(ahSound_);

    				addTextAnimation("Opposite Directions!");
    				manager_.confirmPowerUp(getOppSide(), powerup);
    				
    				oppositeDirectionMoves_ = MAX_OPPOSITE_DIRECTION_MOVES;
    				isOnOppositeDirectionPowerUp = true;
    				
    				break;
    			case 54:
    				addTextAnimation("+1 Level!");
    				addPieceLevel(1);
    				break;
    			case 55:
    				addTextAnimation("+2 Levels!");
    				addPieceLevel(2);
    				break;
    			case 56:
    				addTextAnimation("+3 Levels!");
    				addPieceLevel(3);
    				break;	
    		}
    		
    		postInvalidate();
    	}
    	
    	public void add(int p) {
    		synchronized (receivedPowerUps_) {
				receivedPowerUps_.add(p);	
			}
    	}
    	
    	/**
    	 * Stops processing, drops pending ids and ends both effects, then sends a -1 confirmation
    	 * for each effect to the opponent's side.
    	 */
    	public void lastWork() {

    		isRunning_ = false;
    		
    		synchronized (receivedPowerUps_) {
				receivedPowerUps_.clear();	
				
				isOnFrozenPowerup = false;
				isOnOppositeDirectionPowerUp = false;
			}
    		
    		notifyCloudOver();
    		notifyOppoDirectionOver();
    	}
    	
    	public void notifyCloudOver() {
    		manager_.confirmPowerUp(getOppSide(), -1);
    	}
    	
    	public void notifyOppoDirectionOver() {
    		manager_.confirmPowerUp(getOppSide(), -1);
    	}
    	
    	public Bitmap getCloudBmp() {
    		return cloudBmp_;
    	}
    	
    	public Paint getCloudPaint() {
    		return cloudPaint_;
    	}
    	
    	private int getCloudResource(int emoticon) {

    		if (emoticon == 1) {
    			return R.drawable.emo_1;
    		} else if (emoticon == 2) {
    			return R.drawable.emo_2;
    		} else if (emoticon == 3) {
    			return R.drawable.emo_3;
    		} else if (emoticon == 4) {
    			return R.drawable.emo_4;
    		} else if (emoticon == 5) {
    			return R.drawable.emo_5;
    		} else if (emoticon == 6) {
    			return R.drawable.emo_6;
    		} else if (emoticon == 7) {
    			return R.drawable.emo_7;
    		}

    		return R.drawable.emo_8;
    	}
    }
    
    /**
     * Keeps one 0/1 slot per item id and a cached bar bitmap showing each slot's on or off button;
     * every change rebuilds the bitmap under the slots' lock, and drawSelf blits it below the
     * player's board at top_.
     */
    public class PowerUpManager {

    	private int height_;
    	
    	private int powerups_[];
    	private int top_;
    	private Bitmap powerUpBarBmp_;
    	private Canvas powerUpCanvas_;
    	
    	public PowerUpManager() {
    		powerups_ = new int[mySpec.itemCount];
    		// Bar height by screen height: below 500 px it is 55 reference pixels, below 650 it is
    		// 120, otherwise 100, each times scale_.
    		if(viewHeight < 500) {
    			height_ = (int)(55 * scale_);
    		} else if(viewHeight < 650) {
    			height_ = (int)(120 * scale_);
    		} else {
    			height_ = (int)(100 * scale_);
    		}
    		powerUpBarBmp_ = Bitmap.createBitmap(viewWidth, height_, Bitmap.Config.ARGB_8888);
    		powerUpCanvas_ = new Canvas();
    		powerUpCanvas_.setBitmap(powerUpBarBmp_);
    		
    		top_ = myGameHeight + myGameBoundry * 3;
    		reset();
    	}
    	
    	public void reset() {
    		synchronized (powerups_) {
    			int n;
    			for (n = 0; n < mySpec.itemCount; n++) {
    				powerups_[n] = 0;
    			}
    			
    			updatePowerUpBarBmp();
			}
    			
    	}
    	
    	public void addPowerUp(int p) {
    		synchronized (powerups_) {
    			// Offset by itemStartId; earning an item already held keeps its slot at 1, so
    			// duplicates are not counted.
    			powerups_[p - mySpec.itemStartId] = 1;
    			updatePowerUpBarBmp();
			}
    	}
    	
    	/**
    	 * Same rejection sampling as createRandomPowerUpForBoard, but the chosen item goes into
    	 * the bar.
    	 */
    	public void addRandomPowerUp() {
    		synchronized (powerups_) {
				int item;
		    	int posibility;
		    	do {
		    		item = rnd.nextInt(mySpec.itemCount) + mySpec.itemStartId;
		    		Piece p = Spec.piecesItem.get(item);
		    		posibility = p.possiblity;
		    	} while (posibility < rnd.nextInt(10));
		    	powerups_[item - mySpec.itemStartId] = 1;
	    		updatePowerUpBarBmp();		    	
			}
    	}
    	
    	public void drawSelf(Canvas canvas) {
    		synchronized (powerups_) {
    			try {
    				canvas.drawBitmap(powerUpBarBmp_, 0, top_, null);
    			} catch(Exception e) {
    				e.printStackTrace();
    			}	
			}
    	}
    	
    	/**
    	 * Any touch inside the bar's vertical band returns true and is consumed, even on an empty
    	 * slot. The slot index is x divided by one button's width, so with 100 px buttons a tap at
    	 * x 250 picks slot 2.
    	 */
    	public boolean handleTouch(int x, int y) {

    		boolean ret = false;
    		
    		if (y > top_ && y < top_ + height_) {
    			
    			int index = x / powerupOnButtonBmps_[0].getWidth(); 

    			synchronized(powerups_) {
    				if(powerups_[index] == 1 && usePowerUp(mySpec.itemStartId + index)) {
    					powerups_[index] = 0;
    					updatePowerUpBarBmp();
    					invalidate();
    				}
    				ret = true;
    			}	

    		}

    		return ret;
		}

    	private void updatePowerUpBarBmp() {

    		// Clears to transparent, then lays a translucent tint under the buttons. Buttons sit
    		// at quarter widths, so slot 2 is at 240 px on a 480 px view, and each is centered
    		// vertically by the on-button height.
    		powerUpCanvas_.drawColor(0, PorterDuff.Mode.CLEAR);	
    		powerUpCanvas_.drawARGB(80, 2, 219, 237);
    		
    		for (int n = 0; n < mySpec.itemCount; n++) {
    			if (powerups_[n] == 1) {
    				powerUpCanvas_.drawBitmap(powerupOnButtonBmps_[n], viewWidth * n / 4, (height_ - powerupOnButtonBmps_[n].getHeight()) / 2, null);
    			} else {
    				powerUpCanvas_.drawBitmap(powerupOffButtonBmps_[n], viewWidth * n / 4, (height_ - powerupOnButtonBmps_[n].getHeight()) / 2, null);
    			}
    		}

    	}

    	public int height() {
    		return height_;
    	}
    }
    
    /**
     * Decodes the first string into oppBoard on a new thread and repaints the opponent bitmap; if
     * a previous decode is still running, this update is dropped, since compareAndSet lets only
     * one run at a time.
     */
    public void serverUpdate(final String[] s){
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (isOppBoardUpdateFinished.compareAndSet(true, false)) {

					encoder.decode(s[0], oppBoard);
					drawOppGame();

					isOppBoardUpdateFinished.set(true);
					postInvalidate();
				}
			}
		}).start();
    }
    
    /**
     * Runs on the Timer thread every Core.UPDATE_GAME_BOARD_TIMER ms. It sends only after a merge
     * set the flag, and clears the flag before encoding so a merge during the send triggers
     * another one.
     */
    private class UpdateToServer extends TimerTask {

		@Override
		public void run() {

			if (isMyBoardNeedUpdate) {

				isMyBoardNeedUpdate = false;
				
				if (isMyBoardUpdateFinished) {
					
					isMyBoardUpdateFinished = false;
					manager_.updateGameBoard(new String[]{encoder.encode(myBoard)});
					isMyBoardUpdateFinished = true;
				}
			}
		}

		
	}
    
    public class SoundPlayer extends Thread {
		private MediaPlayer player_;
		
		public SoundPlayer(MediaPlayer player) {
			player_ = player;
		}
		
		@Override
		public void run() {

			player_.start();
		}
	
	}
	
	/**
	 * run is called directly, so the player is started on the caller's thread and no new thread is
	 * created.
	 */
	private void playSound(MediaPlayer p) {
		new SoundPlayer(p).run();
	}
}
