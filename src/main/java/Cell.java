/**
 * One board square holding an optional occupant Entity, a glyph, a terrain code and a render
 * state. The constructor picks a random kind only for in-bounds cells whose code is not in its
 * static list. The queries read getCode, where a non-zero displayCode overrides code, to decide
 * walkability and drawing. drawAt paints in layers chosen by order: 0 draws the terrain tile and
 * glyph, 1 the occupant and marker, 3 the effect sprite, and -1 all of them, with the effect going
 * before the occupant when overlays are on and no overlay is set. The static helpers map codes,
 * flag bits and states to image and frame indices.
 */
final class Cell {
	Entity occupant;
	char symbol;
	/**
	 * Set by interact when an occupant is present; nothing in this class clears it.
	 */
	boolean marked;
	int x;
	int y;
	/**
	 * Terrain type as a single bit value such as 4, 16 or 4096; most switches here test these
	 * exact values.
	 */
	int code;
	/**
	 * When non-zero, getCode returns this instead of code, so walkability and drawing follow it.
	 */
	int displayCode;
	/**
	 * Starts at -1, or 2 for codes 512 and 1024; 3 makes the cell unwalkable, and the value picks
	 * the effect frame in paintCell.
	 */
	int state;
	Sprite sprite;
	int kind;
	/**
	 * The low four bits pick the tile frame and edge mask (getImageIndex, getMask); bits from 4 up
	 * clear edge bits in getMask.
	 */
	private int flags;
	/**
	 * Bit 1 highlights, bit 2 requests the marker glyph, bit 4 swaps the effect to state 5's
	 * frame.
	 */
	int attributes;
	int variant;
	
	/**
	 * A cell off the board, at -1, -1, with a random code from 2 to 15.
	 */
	public Cell() {
		this(GameData.randRange(2, 15), -1, -1);
	}
	
	public Cell(int code, int x, int y) {
		this.occupant = null;
		this.symbol = ' ';
		this.displayCode = 0;
		this.state = -1;
		// Image 10 is the one getBaseFrame returns for every drawable state.
		this.sprite = new Sprite(GameData.images[10], 0, 0);
		this.flags = 0;
		this.attributes = 0;
		this.code = code;
		this.x = x;
		this.y = y;
		this.kind = -1;
		this.variant = GameData.randRange(6, 11);
		// special decides kind: below 7 gives 0, 7 to 13 gives 1, 14 and up gives 2 plus the
		// excess.
		int special = GameData.randRange(0, 17);
		
		// Half-open bounds: minX and minY are inclusive, maxX and maxY exclusive; outside them
		// kind is always 0.
		if (x >= GameData.minX && x < GameData.maxX && y >= GameData.minY && y < GameData.maxY) {
			if (special >= 7) {
				boolean isStaticCell = false;
				// Codes listed here are static and get kind 0 even with a high special roll.
				switch (this.code) {
					case 8:
                	case 16:
                	case 32:
                	case 64:
                	case 128:
                	case 256:
                	case 512:
                	case 1024:
                	
					case 4096:
                	case 8192:
					case 16384:
					
					case 131072:
                    	isStaticCell = true;
                    	break;
                    
                    default:
                    	isStaticCell = false;
                    	break;
				}
				
				if (!isStaticCell) {
					if (special < 14) {
                        this.kind = 1;
					} else {
						// For example special 14 gives kind 2 and special 15 gives kind 3.
						this.kind = (2 + (special - 14));
					}
				} else {
					this.kind = 0;
				}
			} else {
				this.kind = 0;
			}
		} else {
			this.kind = 0;
		}
		
		// State 2 has no frame in getFrame and is not one applyEffect draws, so these cells show
		// no effect sprite.
		if (this.code == 512 || this.code == 1024) {
			this.state = 2;
		}
	}
	
	public final int getCode() {
    	return this.displayCode != 0 ? this.displayCode : this.code;
	}
    
    public final boolean isSpecial() {
        // 224 is 32 | 64 | 128, so codes 32, 64 and 128 count as special.
        return (this.code & 224) != 0;
	}
    
    /**
     * Codes 0, 4, 4096, 8192 and 65536 block movement; every other value, including unknown ones,
     * is passable.
     */
    static boolean isPassable(int type) {
    	switch (type) {
    		case 0:
    		case 4:
    		case 4096:
    		case 8192:
    		case 65536:
    			return false;
    			
    		default:
    			return true;
		}
	}
    
    static boolean isWallTile(int type) {
    	switch (type) {
    		case 32:
    		case 64:
    		case 128:
    		case 256:
    		case 512:
    		case 1024:
    			return true;
    			
    		default:
    			return false;
		}
	}
    
    /**
     * All three tests must pass: no occupant, state not 3, and a passable display code.
     */
    public final boolean isWalkable() {
    	if (this.occupant != null)
			return false;
			
		if (this.state == 3)
			return false;
			
		if (!isPassable(getCode()))
			return false;
			
		return true;
	}
    
    public final boolean hasSymbol() {
    	return getSymbol() != ' ';
	}
    
    /**
     * An occupant's glyph (its values[2]) takes precedence over the cell's own symbol.
     */
    public final char getSymbol() {
    	if (this.occupant != null)
			return (char) this.occupant.values[2];
			
		if (this.symbol != ' ')
			return this.symbol;
			
		return ' ';
	}
    
    public final boolean isMarked() {
    	return this.marked;    	
	}
    
    public final boolean hasOccupant() {
    	return this.occupant != null;
	}
    
    /**
     * Writes this cell into GameData.cellStack at stackTop only when it has an occupant or a
     * symbol, and returns that glyph or a space. stackTop then advances whenever that slot is
     * non-null, which includes an entry stored there before this call.
     */
    public final char interact() {
    	Cell[] stack = GameData.cellStack;
		int top = GameData.stackTop;
		
		char symbol = ' ';
		
		if (this.occupant != null) {
			this.marked = true;
			
			if (stack != null && top > -1)
				stack[top] = this;
				
			symbol = (char) this.occupant.values[2];
			// An occupant hit also flashes and selects this grid position.
			GameData.flash(5);
			GameData.selectAt(this.x, this.y);
		} else if (this.symbol != ' ') {
			if (stack != null && top > -1)
				stack[top] = this;
				
			symbol = this.symbol;
		}
		
		if (stack != null && top > -1 && stack[top] != null)
			GameData.stackTop++;
			
		return symbol;
	}
    
    public final void setState(int newState) {
		if (newState != this.state)
			this.state = newState;
	}
    
    public final void render() {
		// showHighlight chooses the alternate frame set for the effect sprite.
		paintCell(this.state, this.sprite, GameData.showHighlight, this.attributes, this.occupant != null);
	}
    
    public static void paintCell(int state, Sprite sprite, boolean useAlt, int attributes, boolean occupied) {
		int imageIndex = getBaseFrame(state);
		int frame = getFrame(state, useAlt);
    	
    	// Bit 4 of attributes replaces the frame with state 5's frame unless an occupant is present in
    	// a non-zero state, in which case the frame is cleared.
    	if (isFlagSet(attributes)) {
    		if (occupied && state != 0) {
    			imageIndex = -1;
				frame = -1;
    		} else {
    			imageIndex = getBaseFrame(5);
				frame = getFrame(5, useAlt);
    		}
    	}
    	
    	Image baseImg = sprite.image;
		// With no usable image and frame (for example state 2 or -1), a sprite already showing a
		// frame is stopped by play(-1, -1).
		if (imageIndex > -1 && frame > -1 || sprite == null || sprite.frame <= -1) {
			if (imageIndex > -1 && frame > -1) {
				if (sprite == null) {
					sprite = new Sprite(GameData.images[imageIndex], 0, 0);
					sprite.play(frame, -1);
				} else if (sprite != null && GameData.images[imageIndex] != baseImg) {
					sprite.setImage(GameData.images[imageIndex]);
					sprite.play(frame, -1);
				}
				
				// Playback restarts only when the frame changes, so repeated calls do not reset
				// the animation.
				if (sprite.frame != frame)
					sprite.play(frame, -1);
			}
		} else
			sprite.play(-1, -1);
	}
    
    /**
     * States 0, 1, 2, 3 and 5 all use image 10; any other state gives -1.
     */
    private static int getBaseFrame(int state) {
    	switch (state) {
    		case 0:
    			return 10;
    		case 1:
    			return 10;
    		case 2:
    			return 10;
    		case 3:
    			return 10;
    		case 5:
    			return 10;
    	}
		
		return -1;
	}
    
    /**
     * For example state 3 gives frame 30 with useAlt and 59 without; state 2 and unlisted states
     * give -1.
     */
    private static int getFrame(int state, boolean useAlt) {
    	switch (state) {
    		case 0:
    			return useAlt ? 11 : 60;
    		case 1:
    			return useAlt ? 11 : 60;
    		case 3:
    			return useAlt ? 30 : 59;
    		case 5:
    			return useAlt ? 7 : 60;
    	}
		
		return -1;
	}
    
    public final void drawAt(int screenX, int screenY, int variant, int order, boolean altRender) {
    	int offsetX = screenX;
		int offsetY = screenY;
		int displayedCode = getCode();
		
		char symbol = this.symbol;
		int flags = this.flags;
		Entity occ = this.occupant;
		Sprite sprite = this.sprite;
		int state = this.state;
		int attrs = this.attributes;
    	
		// Bit 1 draws highlighted; bit 2 asks for the marker glyph in the occupant layer.
		boolean highlight = ((attrs & 1) != 0);
		boolean mask = ((attrs & 2) != 0);
		
		if (order == 0 || order == -1) {
			int baseFrame = frameFor(displayedCode, variant, altRender);
			
			int maskFrame = -1;
			int outlineMask = -1;
			// The terrain sprite is drawn up and left of the cell origin, by 16 pixels in
			// alternate mode and 8 otherwise.
			int spriteOffset = altRender ? -16 : -8;
			int outlineOffset = altRender ? -16 : -8;
			
			// Only codes 4 and 65536 draw a flag-chosen frame plus edge outlines; other codes
			// leave maskFrame at -1 and draw no tile.
			if (displayedCode == 4 || displayedCode == 65536) {
				maskFrame = getImageIndex(flags, true);
				outlineMask = getMask(flags);
			}
			
			boolean shouldRenderMaskElements;
			// A true value here skips the whole terrain and glyph layer: always for 4096, 8192 and
			// 16384, and for 16 only when mode is 0 and the board is not hidden.
			switch (displayedCode) {
    			case 4096:
    			case 8192:
    			case 16384:
    				shouldRenderMaskElements = true;
    				break;
    			case 16:
    				shouldRenderMaskElements = true;
        			if (GameData.mode != 0)
        				shouldRenderMaskElements = false;
        			
        			if (GameData.hidden)
        				shouldRenderMaskElements = false;
    				break;
    			default:
    				shouldRenderMaskElements = false;
    				break;
			}
			
			if (!shouldRenderMaskElements) {
				if (maskFrame >= 0) {
					if (highlight)
						Sprite.drawSprite(GameData.images[baseFrame], maskFrame, offsetX + spriteOffset, offsetY + outlineOffset, true);
					else
						GameData.images[baseFrame].draw(GameData.graphics, maskFrame, offsetX + spriteOffset, offsetY + outlineOffset, 0);
						
					// Each of the four mask bits adds one edge frame: bit 1 spriteBase+291, bit 2
					// +303, bit 4 +297, bit 8 +285.
					if (outlineMask >= 0) {
						int outlineY = offsetY + outlineOffset;
						int outlineX = offsetX + spriteOffset;
						int outlineImage = altRender ? GameData.altTiles[variant] : GameData.tiles[variant];
						int spriteBase = GameData.spriteBase;
						
						if ((outlineMask & 1) != 0) {
							if (highlight)
								Sprite.drawSprite(GameData.images[outlineImage], spriteBase + 291, outlineX, outlineY, true);
							else
								GameData.images[outlineImage].draw(GameData.graphics, spriteBase + 291, outlineX, outlineY, 0);
						}
						
						if ((outlineMask & 2) != 0) {
							if (highlight)
								Sprite.drawSprite(GameData.images[outlineImage], spriteBase + 303, outlineX, outlineY, true);
							else
								GameData.images[outlineImage].draw(GameData.graphics, spriteBase + 303, outlineX, outlineY, 0);
						}
						
						if ((outlineMask & 4) != 0) {
							if (highlight)
								Sprite.drawSprite(GameData.images[outlineImage], spriteBase + 297, outlineX, outlineY, true);
							else
								GameData.images[outlineImage].draw(GameData.graphics, spriteBase + 297, outlineX, outlineY, 0);
						}
						
						if ((outlineMask & 8) != 0) {
							if (highlight)
								Sprite.drawSprite(GameData.images[outlineImage], spriteBase + 285, outlineX, outlineY, true);
							else
								GameData.images[outlineImage].draw(GameData.graphics, spriteBase + 285, outlineX, outlineY, 0);
						}
					}
				}
				
				if (symbol != ' ')
					Entity.drawCharEx(offsetX, offsetY + 1, symbol, displayedCode, variant, altRender, highlight, highlight);
			}
		}
		
		// the effect layer is drawn before the occupant when overlays are on and no overlay is set
		if (GameData.drawOverlays == true && GameData.overlay == null) {
			if (order == 3 || order == -1)
				applyEffect(offsetX, offsetY, state, sprite, occ != null, altRender, attrs);
					
			if (order == 1 || order == -1) {
				applyOccupant(occ, highlight);
				
				if (mask) {
					drawMarker(offsetX, offsetY, this.x, this.y, displayedCode, variant, altRender);
				}
			}
		} else {
			if (order == 1 || order == -1) {
				applyOccupant(occ, highlight);
				
				if (mask) {
					drawMarker(offsetX, offsetY, this.x, this.y, displayedCode, variant, altRender);
				}
			}
			
			if (order == 3 || order == -1)
				applyEffect(offsetX, offsetY, state, sprite, occ != null, altRender, attrs);
		}
	}
    
    /**
     * Highlighting adds flags 64 and 256 just for this paint; both are removed afterwards in every
     * case, even if set before.
     */
    private static void applyOccupant(Entity e, boolean highlight) {
    	if (e != null) {
			if (highlight) {
				e.addFlags(64);
				e.addFlags(256);
			}
			
			e.paintMasked(2);
			e.removeFlags(64);
			e.removeFlags(256);
		}
	}
    
    /**
     * Draws only with attribute bit 4, alternate mode, or state 0, 1 or 3, and skips a state 5
     * cell with an occupant while overlays are on.
     */
    private static void applyEffect(int x, int y, int state, Sprite sprite, boolean occupied, boolean altRender, int attributes) {
    	if (isFlagSet(attributes) || altRender || state == 3 || state == 0 || state == 1) {
    		if (sprite != null && sprite.frame > -1) {
    			if (GameData.drawOverlays == true && state == 5 && occupied) {
    			} else {
        			sprite.x = x;
					sprite.y = y;
					sprite.present();
    			}
    		}
    	}
	}
    
    /**
     * Shows a glyph from GameData.symbols for a marked cell that has no symbol of its own; the
     * index of the first markedCells entry at this grid position selects the character, so entry 2
     * shows symbols.charAt(2).
     */
    private static void drawMarker(int x, int y, int gridX, int gridY, int displayedCode, int variant, boolean altRender) {
    	if (!GameData.showSymbols || GameData.markedCells == null || GameData.cells[gridX][gridY].hasSymbol()) {
			return;
    	}
    	
    	char symbol = ' ';
		int entryIndex = -1;
		
		int i = 0;
		while (i < GameData.markedCells.length) {
			if (GameData.markedCells[i] != null && GameData.markedCells[i].x == gridX && GameData.markedCells[i].y == gridY) {
				entryIndex = i;
				// Setting i past the end stops the scan at the first match.
				i = GameData.markedCells.length;
			} else {
				i++;
			}
		}
    	
    	if (entryIndex != -1 && GameData.symbols != null)
			if (entryIndex < GameData.symbols.length())
				symbol = GameData.symbols.charAt(entryIndex);
				
		if (symbol != ' ') {			
			// Frame 7 of image 3 forms the marker background, or image 2 in alternate mode.
			if (!altRender)
				GameData.images[3].draw(GameData.graphics, 7, x, y, 0);
			else
				GameData.images[2].draw(GameData.graphics, 7, x, y, 0);
				
			Entity.drawCharAt(x, y + 1, symbol, displayedCode, variant, altRender);
		}
	}
    
    static int getImageIndex(int flags, boolean useAlt) {
    	// Only the low four bits are used, e.g. flags of 0x13 give base + 189 + 3*6 =
    	// base + 207.
    	if (useAlt)
			return GameData.spriteBase + 189 + (flags & 15) * 6;
				
		// Without useAlt the index is 43 plus the low four bits, so flags 0x13 give 46.
		return 43 + (flags & 15);
	}
    
    /**
     * The low four bits choose an edge mask, with unlisted values giving 0; the higher bits then
     * clear matching edges. For flags 0x2F, base is 15, flags >> 4 is 2, and the result is 15 & ~2
     * = 13.
     */
    static int getMask(int flags) {
    	int base = 0;
		switch (flags & 15) {
			case 3:
    			base = 1;
        		break;
        		
    		case 6:
    			base = 2;
        		break;
        		
    		case 7:
    			base = 3;
        		break;
        		
    		case 9:
    			base = 8;
        		break;
        		
    		case 11:
    			base = 9;
        		break;
        		
    		case 12:
    			base = 4;
        		break;
        		
    		case 13:
    			base = 12;
        		break;
        		
    		case 14:
    			base = 6;
        		break;
        		
    		case 15:
    			base = 15;
		}
		
		return base & ~(flags >> 4);
	}
    
    static int frameFor(int code, int variant, boolean altRender) {
    	// Tile-like codes look up a per-variant tile table; wall-like codes use image 9 in the
    	// alternate mode and 12 otherwise; -1 means nothing is drawn.
    	if (altRender) {
    		switch (code) {
    			case 2:
    			case 4:
    			case 4096:
    			case 8192:
    			case 65536:
    				return GameData.altTiles[variant];
    				
    			case 8:
    			case 16:
    			case 32:
    			case 64:
    			case 128:
    			case 256:
    			case 512:
    			case 1024:
    			case 2048:
    			case 131072:
    				return 9;
    				
    			// Code 16384 uses image 11 in both modes.
    			case 16384:
    				return 11;
    		}
    	} else {
    		switch (code) {
    			case 2:
    			case 4:
    			case 4096:
    			case 8192:
    			case 65536:
    				return GameData.tiles[variant];
    				
    			case 8:
    			case 16:
    			case 32:
    			case 64:
    			case 128:
    			case 256:
    			case 512:
    			case 1024:
    			case 2048:
    			case 131072:
    				return 12;
    				
    			case 16384:
    				return 11;
			}
		}
		
		return -1;
	}
    
    /**
     * Indices 0 to 3 change the tile frame; index 4 and up reach the edge-clearing bits, so
     * setFlag(5) removes edge bit 2.
     */
    final void setFlag(int index) {
		this.flags |= (1 << index);
	}
	
	final void addAttribute(int value) {
		this.attributes |= value;
	}
	
	final void removeAttribute(int value) {
		this.attributes &= ~value;
	}
	
	/**
	 * Tests attribute bit 4, which makes paintCell use state 5's frames.
	 */
	private static boolean isFlagSet(int attributes) {
		return (attributes & 4) != 0;
	}
}
