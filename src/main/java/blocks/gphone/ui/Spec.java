/*
 * Loads the board layout and piece definitions from an XML resource. The root element's attributes
 * fill one Spec, and each piece or item element becomes a Piece with its rotations, stored in a
 * static table keyed by id. The two tables are shared by all Spec instances, so each load adds to
 * them and replaces entries with the same id.
 */
package blocks.gphone.ui;

import android.view.View;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Board size, id ranges and piece tables, read from a piece table XML on the class path.
 */
public class Spec {

	public static Hashtable<Integer, Piece> piecesNormal = new Hashtable<Integer, Piece>();
	public static Hashtable<Integer, Piece> piecesItem = new Hashtable<Integer, Piece>();

	public int Col;
	public int Row;
	public int pieceStartId;
	public int pieceCount;
	public int itemStartId;
	public int itemCount;
	public int pieceImgStartId;
	public int pieceImgCount;
	public String imagePrefix;

	public static Spec getTetrisConfiguration(View view, String file) {
		Spec spec = new Spec();
		try {
			// The resource is looked up through the view's class loader; a missing resource or bad
			// XML ends up in the catch below.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(view.getClass().getClassLoader().getResourceAsStream(file)).getDocumentElement();
			spec.Col = intAttr(root, "col");
			spec.Row = intAttr(root, "row");
			spec.pieceStartId = intAttr(root, "pieceStartId");
			spec.pieceCount = intAttr(root, "pieceCount");
			spec.itemStartId = intAttr(root, "itemStartId");
			spec.itemCount = intAttr(root, "itemCount");
			spec.pieceImgStartId = intAttr(root, "pieceImgStartId");
			spec.pieceImgCount = intAttr(root, "pieceImgCount");
			spec.imagePrefix = root.getAttribute("imagePrefix");
			readPieces(root, "piece", piecesNormal);
			readPieces(root, "item", piecesItem);
		} catch (Exception e) {
			// A failure is only printed, and the Spec is returned with the fields set so far; the
			// rest stay 0 or null.
			e.printStackTrace();
		}
		return spec;
	}

	private static void readPieces(Element root, String tag, Hashtable<Integer, Piece> table) {
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			Piece p = new Piece();
			p.pieceId = intAttr(e, "id");
			p.description = e.getAttribute("description");
			// Without this attribute the Piece keeps its own default.
			if (e.hasAttribute("possiblity")) {
				p.possiblity = intAttr(e, "possiblity");
			}
			// getElementsByTagName searches all descendants in document order, so rotation index j
			// follows the order of the rotation elements in the file.
			NodeList rots = e.getElementsByTagName("rotation");
			p.atDirection = new TetrisPieceRotation[rots.getLength()];
			for (int j = 0; j < rots.getLength(); j++) {
				Element r = (Element) rots.item(j);
				TetrisPieceRotation rot = new TetrisPieceRotation();
				rot.width = intAttr(r, "width");
				rot.height = intAttr(r, "height");
				rot.centerX = intAttr(r, "centerX");
				rot.centerY = intAttr(r, "centerY");
				rot.map = r.getAttribute("map");
				p.atDirection[j] = rot;
			}
			table.put(p.pieceId, p);
		}
	}

	private static int intAttr(Element e, String name) {
		// A missing attribute reads as "", which makes parseInt throw NumberFormatException.
		return Integer.parseInt(e.getAttribute(name));
	}
}
