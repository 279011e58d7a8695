// Stand-in for the ZBar barcode library (not served here): the codes found in the last frame.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
