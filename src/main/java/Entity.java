/*
 * Keeps game objects in eight per-layer doubly linked lists, each sorted at insertion by group,
 * row and column, and drives them each frame. The static factories pack their arguments into a
 * data array, with positions shifted left 8 bits, and createEntity unpacks it into kind-specific
 * values slots and links the entity into its layer. updateAll advances every entity: movement
 * toward a target, animation timers and per-kind countdowns. Most kinds unlink themselves once
 * finished. renderLayerMasked then walks one layer in list order and paints each entity whose
 * state bit is set in the mask. Kind 0 draws a letter with its value, kind 2 a sprite, kind 3 a
 * text popup, kind 4 a sprite moving along a curve, and kind 5 a drifting particle.
 */
import javax.microedition.lcdui.Graphics;

final class Entity
{
  /**
   * Head of each layer list, indexed by layer number; an entity whose layer field is -1 is in no
   * list.
   */
  private static Entity[] layerHeads = new Entity[8];
  /**
   * Indexed by char minus 'A' in letterValue, so the 34 entries cover 'A' and the 33 chars after
   * it. The final -1 entry gives its char no value, the same as a char outside the table.
   */
  private static byte[] letterValues = { 10, 30, 10, 30, 20, 10, 30, 50, 50, 10, 40, 20, 20, 20, 10, 10, 20, 10, 10, 10, 20,
      100, 50, 50, 50, 80, 100, 100, 40, 30, 80, 80, 30, -1 };
  private Entity next;
  private Entity prev;
  /**
   * unlink checks this to decide whether it must move the layer head; -1 means not linked.
   */
  private int layer = -1;
  int kind;
  int posX;
  int posY;
  private int group;
  int targetX;
  int targetY;
  private int velX;
  private int velY;
  int screenX;
  int screenY;
  /**
   * Set once at insertion; the insertion scan in createEntity recomputes neighbours' keys with
   * computeSortKey rather than reading this field.
   */
  private int sortKey;
  int flags;
  private int param;
  /**
   * Slot layout depends on kind and is fixed in createEntity; for example, kind 3 keeps its
   * countdown in values[8] and kind 4 keeps its curve end points in values[0..5].
   */
  int[] values;
  Sprite primaryFrame;
  private Sprite secondaryFrame;
  int state;
  /**
   * Taken from serialCounter at creation, so each entity gets a distinct, increasing number that
   * findBySerial can look up.
   */
  private int serial;
  private static int serialCounter = 0;
  /**
   * Cell that this entity occupies; removeOverlay clears the cell's occupant and this link
   * together.
   */
  Cell overlay;

  static void updateAll()
  {
    // Each entity's successor is read before update(), because update() may unlink the entity and
    // null its next link.
    for (int i = 0; i < 8; i++)
      for (Entity entity = layerHeads[i]; entity != null; )
      {
        // update() may unlink the entity, so take its successor first
        Entity nextEntity = entity.next;
        entity.update();

        entity = nextEntity;
      }
  }

  static void renderLayer(int layerIndex)
  {
    // A mask of 65535 accepts states 0 to 15.
    renderLayerMasked(layerIndex, 65535);
  }

  /**
   * Entities are painted in list order, so one with a higher sort key is drawn over those before
   * it.
   */
  static void renderLayerMasked(int layerIndex, int mask) {
    Entity entity = layerHeads[layerIndex];
    for (; entity != null; entity = entity.next)
      entity.paint(mask, GameData.baseLayer, GameData.inView);
  }

  static void clearAll() {
    for (int i = 0; i < 8; i++) {
      // unlink always replaces a head entity (prev is null) with its successor, so this loop
      // empties each layer.
      while (layerHeads[i] != null)
        layerHeads[i].unlink();
    }
  }

  /**
   * Searches layer 0 only; an entity in any other layer is never found and null is returned.
   */
  static Entity findBySerial(int serialNumber) {
    Entity entity = layerHeads[0];
    for (; entity != null; entity = entity.next)
      if (entity.serial == serialNumber)
        return entity;
    return null;
  }

  /**
   * On an entity that is already unlinked (layer -1, no neighbours) nothing changes, so a second
   * call has no effect.
   */
  final void unlink() {
    if (prev != null)
      prev.next = next;
    else if (layer >= 0)
      layerHeads[layer] = next;

    if (next != null)
      next.prev = prev;

    layer = -1;
    next = null;
    prev = null;
  }

  /**
   * Unlinks every kind 4 entity without flag 512 from all layers; the argument is not read.
   */
  static void removeExpired(int unused) {
    for (int i = 0; i < 8; i++) {
      Entity entity = layerHeads[i];
      Entity following;
      for (; entity != null; entity = following) {
        following = entity.next;
        // The successor is saved first, because unlink nulls the entity's next link.
        if ((entity.kind != 4) || (entity.hasFlag(512)))
          continue;
        entity.unlink();
      }
    }
  }

  /**
   * Sets flag 64 on every entity in the layer; for kinds 0 and 2, paint treats flag 64 as the
   * raised drawing path. unflagLayer below clears the same flag.
   */
  static void flagLayer(int unused, int layerIndex)
  {
    Entity entity = layerHeads[layerIndex];
    Entity following;
    for (; entity != null; entity = following)
    {
      following = entity.next;
      entity.addFlags(64);
    }
  }

  static void unflagLayer(int unused, int layerIndex)
  {
    Entity entity = layerHeads[layerIndex];
    Entity following;
    for (; entity != null; entity = following)
    {
      following = entity.next;
      entity.removeFlags(64);
    }
  }

  /**
   * Each case that returns keeps the entity linked, and each break reaches unlink() at the end.
   * Kind 0 always returns here. Kinds 2 and 3 break once state is 1, kind 4 once its timer goes
   * negative, kind 5 once its lifetime is spent, and kind -1 on its first update.
   */
  final void update() {
    if (kind != -1)
    {
      if (primaryFrame != null)
        primaryFrame.update(GameData.frameTime);

      if (secondaryFrame != null)
        secondaryFrame.update(GameData.frameTime);

    }

    int elapsed = GameData.frameTime;

    int startX = posX;
    int startY = posY;

    boolean moved = false;

    // flag 4: moving towards the target position
    if (hasFlag(4))
    {
      // Each axis advances by its velocity scaled to the frame time, and is snapped to the target
      // if it overshoots in the direction of travel. An axis with zero velocity is never snapped,
      // so arrival needs that axis to already equal its target.
      posX += GameData.scaleStep(velX, elapsed);
      posY += GameData.scaleStep(velY, elapsed);

      if (((velX > 0) && (posX > targetX)) || ((velX < 0) && (posX < targetX)))
        posX = targetX;

      if (((velY > 0) && (posY > targetY)) || ((velY < 0) && (posY < targetY)))
        posY = targetY;

      // On arrival, flag 4 is cleared and the velocity is zeroed, so the next update skips
      // movement.
      if ((posX == targetX) && (posY == targetY))
      {
        clearTarget();
        setVelocity(0, 0);
      }

      // Read only by kind 0 in state 4, which falls back to state 0 on the first frame without
      // movement.
      moved = (posX != startX) || (posY != startY);
    }

    switch (kind) {
    case -1:
      break;
    case 2:
      // While state is not 1, state is set to 1 once the animation is done; the entity is then
      // unlinked on the next update.
      if (this.state != 1)
      {
        if (primaryFrame.isDone()) {
          setState(1);
        }

        if (!hasFlag(16))
        {
          int[] viewRect;
          int[] bounds;
          computeScreenPos();

          // Only entities in layers 0 to 3 with bounds take part. If their screen rectangle
          // overlaps the view rectangle, GameData.setResult(true) is called.
          if (((bounds = computeBounds(screenX, screenY)) != null) && (layer <= 3))
          {
            bounds = GameData.toRect(bounds);
            viewRect = GameData.getRect(false);

            if (GameData.rectsOverlap(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], viewRect[0], viewRect[1], viewRect[0] + viewRect[2], viewRect[1] + viewRect[3]))
            {
              GameData.setResult(true);
            }

          }

        }

        return;
      }

      break;
    case 4:
      // values[6] is the time remaining and values[7] the total duration; both start equal in
      // createEntity.
      values[6] -= elapsed;

      if (values[6] < 0)
      {
        setState(1);
        break;
      }

      {
        // Subtraction binds tighter than the shift, so this is the elapsed fraction scaled to 0 to
        // 256. For example, total 1000 and remaining 250 give (750 << 8) / 1000 = 192.
        int progress = (values[7] - values[6] << 8) / values[7];

        // Points go in as start (values[0], values[1]), the random middle point (values[4],
        // values[5]) and end (values[2], values[3]). The result in curveX and curveY is shifted
        // back into position units.
        GameData.curvePoint(GameData.toCell(values[0]), GameData.toCell(values[1]), GameData.toCell(values[4]), GameData.toCell(values[5]), GameData.toCell(values[2]), GameData.toCell(values[3]), progress);

        posX = (GameData.curveX << 8);
        posY = (GameData.curveY << 8);
      }

      return;
    case 5:
      // A particle moves every frame; values[0] is its remaining lifetime.
      posX += GameData.scaleStep(velX, elapsed);
      posY += GameData.scaleStep(velY, elapsed);

      values[0] -= elapsed;

      if (values[0] > 0) {
        // Within the last values[1] of its lifetime, values[2] is eased between 0 and 255 against
        // the remaining time.
        if (values[0] <= values[1])
        {
          values[2] = GameData.ease(0, 255, values[0], values[1]);
        }
        return;
      }

      break;
    case 0:
      switch (state)
      {
      // States 2 and 3 wait for the primary or secondary animation to finish, then hand the entity
      // to GameData.removeEntity and queueEntity instead of unlinking it here.
      case 2:
        if (primaryFrame.isDone())
        {
          GameData.removeEntity(this);
          GameData.queueEntity(this);
          return;
        }

        break;
      case 3:
        if (secondaryFrame.isDone())
        {
          GameData.removeEntity(this);
          GameData.queueEntity(this);
          return;
        }

        break;
      case 1:
        return;
      case 0:
        setIdleFrame();
        return;
      // State 4 shows the idle frame and returns to state 0 on the first frame that did not move.
      case 4:
        setIdleFrame();

        if (!moved)
          setState(0);

        break;
      default:
        break;
      }
      return;
    case 3:
      if (state != 1) {
        boolean beforeMark = true;

        // beforeMark is true only while the countdown is still above the one-third mark, so the
        // burst and sound below fire once, on the single frame the mark is crossed.
        if (values[8] <= values[13]) {
          beforeMark = false;
        }

        // values[8] is the countdown and values[13] a third of the duration, both set in
        // createEntity.
        values[8] -= elapsed;

        // the countdown has just passed a third of its duration
        if ((beforeMark) && (values[8] <= values[13])) {
          if (values[15] > 0) {
            for (int n = 0; n < values[15]; n++) {
              // Creates values[15] kind 4 sprites from image 15 at the last computed screen
              // position, heading to (12, 18), each with a random animation and a random
              // frame-count-based mode.
              createFrameSprite(screenX, screenY, 12, 18, 15, GameData.randRange(0, 3), GameData.randRange(0, GameData.images[15].frameCount - 1), 5);
            }

          }

          if (values[16] > 0) {
            GameData.playSfx(values[16]);
          }

        }

        // When the countdown ends, state becomes 1 so the next update unlinks the entity; the
        // screen position is refreshed first.
        if (values[8] <= 0) {
          setState(1);

          computeScreenPos();
          return;
        }

        // Offsets eased from values[9] and values[10] toward targetX and targetY by the elapsed
        // share of values[7]; paint adds them to the screen position.
        values[11] = GameData.ease(values[9], targetX, values[7] - values[8], values[7]);

        values[12] = GameData.ease(values[10], targetY, values[7] - values[8], values[7]);
        return;
      }

      break;
    default:
      return;
    }

    unlink();
  }

  public final void draw()
  {
    paintMasked(65535);
  }

  public final void paintMasked(int mask)
  {
    paint(mask, GameData.baseLayer, GameData.inView);
  }

  public final void paint(int mask, int variant, boolean inView) {
    // State -1, which kind 0 starts with, shifts by 31 in Java, so a mask of 65535 skips it until
    // a real state is set.
    if ((mask & 1 << state) == 0) {
      return;
    }

    // Flag 16 hides the entity from painting and from the overlap test in update.
    if (hasFlag(16))
    {
      return;
    }

    computeScreenPos();

    switch (kind)
    {
    case 0:
    {
      int dx = 0;

      int dy = 0;

      // Only state 0 gets the global vertical offset, and 10 more is taken off when labels are
      // shown for an entity with no overlay.
      if (state == 0) {
        dy = GameData.yOffset;
      }

      if ((GameData.hasHud) && (overlay == null) && (GameData.showLabels)) {
        dy -= 10;
      }

      // The second sheet is used only in state 1 while not in view.
      boolean useMainSheet = state == 1 ? inView : true;

      boolean raised = hasFlag(64);

      boolean tinted = hasFlag(256);

      if (raised) {
        dx = Sprite.metrics[0][13];
        dy += Sprite.baseOffset();
      }

      // Out of view, the letter is shifted by the camera position times 16, and dx is pulled back
      // by 8 in alternate runs of 32 ticks, so the letter jumps back and forth.
      if (!GameData.inView)
      {
        dx += (GameData.camX << 4);
        dy += (GameData.camY << 4);

        if (GameData.tick / 32 % 2 == 0)
          dx -= 8;

      }

      computeBounds(screenX + dx, screenY + dy);

      // A non-negative values[6] is passed on as progress; otherwise -1 is passed.
      if (values[6] >= 0) {
        if ((values != null) && (values[2] >= 0))
          drawFrame(screenX + dx, screenY + dy, (char)values[2], values[4], variant, useMainSheet, values[6], raised, tinted);
      }

      else if ((values != null) && (values[2] > -1)) {
        drawFrame(screenX + dx, screenY + dy, (char)values[2], values[4], variant, useMainSheet, -1, raised, tinted);
      }

      if ((computeBounds(screenX, screenY) != null) && (hasFrame()))
        return;

      break;
    }
    case 2:
      if (values[0] > 0) {
        boolean fading = false;

        // Created with values[0] at 255, so fading is false unless values[0] is changed elsewhere.
        if (values[0] < 255) {
          fading = true;
        }

        boolean raised = hasFlag(64);

        if (primaryFrame.frame > -1) {
          primaryFrame.image.setMode(param);

          primaryFrame.x = screenX;
          primaryFrame.y = screenY;

          if (raised)
            GameData.presentSprite(primaryFrame, true, true);
          else
            primaryFrame.present();

          computeBounds(0, 0);

          // Only when in view and this entity is the selected one, not hidden, is text 1206 drawn
          // at the current frame's offset, 25 above the sprite position.
          if ((GameData.inView) && (GameData.selected != null) && (!GameData.selected.hasFlag(16)) && (GameData.selected == this)) {
            int animation = primaryFrame.frame;
            int position = primaryFrame.length;
            int labelX = primaryFrame.image.frameOffsetX(animation, position);
            int labelY = primaryFrame.image.frameOffsetY(animation, position);

            if (raised)
              GameData.drawTextOverlay(GameData.getText(1206, true), 43, 0, screenX + labelX, screenY - 50 + labelY + 25, true);
            else
              GameData.drawText(GameData.getText(1206, true), 43, 0, screenX + labelX, screenY - 50 + labelY + 25, 3);
          }
        }

        if (fading)
          return;
      }

      break;
    case 4:
      if (primaryFrame.frame >= 0) {
        primaryFrame.image.setMode(param);

        primaryFrame.x = screenX;
        primaryFrame.y = screenY;

        primaryFrame.present();
        return;
      }

      break;
    case 5:
      if (primaryFrame.frame >= 0) {
        primaryFrame.image.setMode(param);

        primaryFrame.x = screenX;
        primaryFrame.y = screenY;

        primaryFrame.present();
      }

      break;
    case 3:
      if (state != 1) {
        boolean pastMark = false;

        if (values[8] <= values[13]) {
          pastMark = true;
        }

        // Negating Integer.MIN_VALUE overflows back to itself, so amount stays MIN_VALUE and the
        // checks below still treat it as the mark for no amount.
        int amount = values[2] >= 0 ? values[2] : -values[2];

        String text = "";

        // With a text id, its template gets one or two numbers. Without one, a bare "%s0" or
        // "%s0%s1" template is used. If amount is MIN_VALUE, no number is filled in.
        if (values[14] >= 0) {
          text = GameData.getText(values[14], true);

          if ((amount == Integer.MIN_VALUE) || (values[3] == Integer.MIN_VALUE))
          {
            if (amount != Integer.MIN_VALUE)
              text = GameData.replaceOne(text, GameData.formatNumber(amount, GameData.numberStyle));
          }
          else
            text = GameData.format(text, new String[] { GameData.formatNumber(amount, GameData.numberStyle), GameData.formatNumber(values[3], GameData.numberStyle) });
        }
        else if ((amount == Integer.MIN_VALUE) || (values[3] == Integer.MIN_VALUE))
        {
          if (amount != Integer.MIN_VALUE)
            text = GameData.replaceOne(text + "%s0", GameData.formatNumber(amount, GameData.numberStyle));
        }
        else
        {
          text = GameData.format(text + "%s0%s1", new String[] { GameData.formatNumber(amount, GameData.numberStyle), GameData.formatNumber(values[3], GameData.numberStyle) });
        }

        // An empty result draws nothing, as when there is no text id and no amount.
        if (text.compareTo("") != 0)
        {
          int anchor = values[1];

          // flag 32: keep the text inside the screen edges
          if (hasFlag(32))
          {
            // Text is laid out with the popup's font and mode only to measure its width for
            // clamping.
            GameData.layoutText(text, values[0], param);

            int width = GameData.textWidth();

            int left = screenX + GameData.toCell(values[11]);
            int horizontal = Graphics.LEFT;

            int vertical = Graphics.TOP;

            // left is moved to the text's true left edge for the requested horizontal anchor.
            if ((values[1] & Graphics.HCENTER) != 0)
            {
              left -= width / 2;

              horizontal = Graphics.HCENTER;
            }
            else if ((values[1] & Graphics.RIGHT) != 0)
            {
              left -= width;

              horizontal = Graphics.RIGHT;
            }

            if ((values[1] & Graphics.VCENTER) != 0)
            {
              vertical = Graphics.VCENTER;
            }
            else if ((values[1] & Graphics.BOTTOM) != 0)
            {
              vertical = Graphics.BOTTOM;
            }

            // If the text would cross x = 5 or x = 235, screenX is moved so the text edge sits at
            // that limit and the anchor switches to that side. For example, width 60 with left 200
            // ends at 260, so it is right-anchored at 235. screenX is recomputed on the next
            // paint.
            if (left < 5)
            {
              screenX = 5 - GameData.toCell(values[11]);

              horizontal = Graphics.LEFT;
            }
            else if (left + width > 235)
            {
              screenX = 235 - GameData.toCell(values[11]);

              horizontal = Graphics.RIGHT;
            }

            anchor = horizontal | vertical;
          }

          GameData.drawText(text, values[0], param, screenX + GameData.toCell(values[11]), screenY + GameData.toCell(values[12]), anchor);
        }

        if (pastMark)
          return;
      }

      break;
    default:
      break;
    }
  }

  public final void setState(int newState) {
    if (newState != state) {
      state = newState;
    }
  }

  public final int getState()
  {
    return state;
  }

  public final void addFlags(int mask) {
    flags |= mask;
  }

  public final void removeFlags(int mask) {
    flags &= ~mask;
  }

  public final boolean hasFlag(int mask) {
    return (flags & mask) != 0;
  }

  private void computeScreenPos() {
    // Flag 2, set at creation when GameData.isEnabled accepts the layer, subtracts
    // GameData.offsetX and offsetY before converting.
    boolean isOffset = hasFlag(2);
    screenX = toScreenX(posX, isOffset);
    screenY = toScreenY(posY, isOffset);
  }

  static int toScreenX(int x, boolean isOffset)
  {
    return isOffset ? GameData.toCell(x - GameData.offsetX) : GameData.toCell(x);
  }

  final int getScreenX()
  {
    return toScreenX(posX, hasFlag(2));
  }

  static int toScreenY(int y, boolean isOffset)
  {
    return isOffset ? GameData.toCell(y - GameData.offsetY) : GameData.toCell(y);
  }

  final int getScreenY()
  {
    return toScreenY(posY, hasFlag(2));
  }

  // draw order within a layer: group first, then row, then column
  private int computeSortKey()
  {
    // For example, group 1, row 3, column 5 give 1048576 + 3072 + 5 = 1051653. Rows or columns of
    // 1024 or more would carry into the next field.
    return (group << 20) + (GameData.toCell(posY) << 10) + GameData.toCell(posX);
  }

  final void setFrameAt(int animation, int loop) {
    applyFrame(primaryFrame.image, animation, loop);
  }

  /**
   * The image is swapped only when it differs, then the animation is played with the given loop
   * value.
   */
  private void applyFrame(Image image, int animation, int loop) {
    if (primaryFrame.image != image) {
      primaryFrame.setImage(image);
    }

    primaryFrame.play(animation, loop);
  }

  final void resetFrame() {
    if (primaryFrame != null) {
      primaryFrame.reset();
    }
  }

  /**
   * The argument is not read; the secondary sprite always plays animation 7 of image 10.
   */
  final void startEffect(int effect) {
    Image effectImage = GameData.images[10];

    if (secondaryFrame.image != effectImage) {
      secondaryFrame.setImage(effectImage);
    }

    secondaryFrame.play(7, -1);
  }

  final void stopEffect() {
    if (secondaryFrame != null)
      secondaryFrame.play(-1, -1);
  }

  final int getEffectFrame()
  {
    return secondaryFrame.frame;
  }

  /**
   * Only sets the goal and flag 4; movement in update uses velX and velY, so setVelocity must also
   * be called to move.
   */
  final void setTarget(int targetXValue, int targetYValue) {
    targetX = targetXValue;
    targetY = targetYValue;
    flags |= 4;
  }

  final void clearTarget() {
    // clears flag 4 (moving to target)
    flags &= ~4;
  }

  final void setVelocity(int vx, int vy) {
    velX = vx;
    velY = vy;
  }

  // union of the bounding rectangles of both sprites
  private int[] computeBounds(int x, int y) {
    int[] primaryBounds = GameData.spriteBounds(primaryFrame, x, y);
    int[] secondaryBounds = GameData.spriteBounds(secondaryFrame, x, y);
    if ((primaryBounds != null) && (secondaryBounds != null)) {
      int[] union = new int[4];

      union[0] = (primaryBounds[0] < secondaryBounds[0] ? primaryBounds[0] : secondaryBounds[0]);
      union[1] = (primaryBounds[1] < secondaryBounds[1] ? primaryBounds[1] : secondaryBounds[1]);

      int right = primaryBounds[0] + primaryBounds[2] > secondaryBounds[0] + secondaryBounds[2] ? primaryBounds[0] + primaryBounds[2] : secondaryBounds[0] + secondaryBounds[2];

      int bottom = primaryBounds[1] + primaryBounds[3] > secondaryBounds[1] + secondaryBounds[3] ? primaryBounds[1] + primaryBounds[3] : secondaryBounds[1] + secondaryBounds[3];

      union[2] = (right - union[0]);
      union[3] = (bottom - union[1]);

      return union;
    }
    if ((primaryBounds != null) && (secondaryBounds == null))
      return primaryBounds;
    if ((primaryBounds == null) && (secondaryBounds != null))
      return secondaryBounds;
    return null;
  }

  /**
   * The size argument is not read. The letter goes to layer 7 with key 0, which createEntity maps
   * to animation 0.
   */
  static Entity createCharSprite(int x, int y, int size, char letter) {
    int[] data = { x << 8, y << 8, 8192, 8192, letter, 0 };

    return createEntity(0, 7, data);
  }

  static Entity createSprite(int x, int y, int animation, int layerNo) {
    // Loop 1 versus -1 is the only difference between these helpers, apart from image, layer and
    // group.
    return createSpriteEx(x, y, 10, animation, 0, 1, layerNo, 100);
  }

  static Entity createTimedSprite(int x, int y, int imageIndex, int animation, int mode, int layerNo) {
    return createSpriteEx(x, y, imageIndex, animation, mode, 1, layerNo, 100);
  }

  static Entity createSpriteFixed(int x, int y, int imageIndex, int animation, int layerNo)
  {
    return createSpriteEx(x, y, imageIndex, animation, 0, -1, layerNo, 100);
  }

  static Entity createLoopSprite(int x, int y, int imageIndex, int animation, int layerNo)
  {
    return createSpriteEx(x, y, imageIndex, animation, 0, -1, layerNo, 100);
  }

  static Entity createBarSprite(int x, int y, int animation, int groupNo)
  {
    return createSpriteEx(x, y, 10, animation, 0, 1, 1, groupNo);
  }

  static Entity createSpriteEx(int x, int y, int imageIndex, int animation, int mode, int loop, int layerNo, int groupNo)
  {
    int[] data = { x << 8, y << 8, imageIndex, animation, mode, loop, layerNo, groupNo, 0 };

    return createEntity(2, layerNo, data);
  }

  /**
   * Uses text 1024 for a non-negative amount and 1025 for a negative one, with duration 2000, no
   * extra amount, and layer 5. With withSound, the amount goes into the sound slot, which update
   * plays only if it is positive.
   */
  static Entity createScorePopup(int x, int y, int x2, int y2, int style, int mode, int anchor, int amount, int burst, boolean withSound)
  {
    int textId = 1024;
    if (amount < 0) {
      textId = 1025;
    }
    return createTextPopup(x, y, x2, y2, 2000, textId, amount, Integer.MIN_VALUE, 44, mode, anchor, burst, withSound ? amount : 0, 5);
  }

  static Entity createTextPopup(int x, int y, int toX, int toY, int duration, int textId, int amount, int extraAmount, int fontId, int mode, int anchor, int burst, int sound, int layerNo)
  {
    // The fontId argument is not placed in the array; slot 2 is always 44. Group slot 12 is 0.
    int[] data = { x << 8, y << 8, 44, mode, anchor, amount, extraAmount, duration, toX << 8, toY << 8, textId, layerNo, 0, burst, sound };

    return createEntity(3, layerNo, data);
  }

  static Entity createFrameSprite(int x, int y, int toX, int toY, int imageIndex, int animation, int mode, int layerNo)
  {
    // The middle curve point is random within the map, 25 in from each edge, and the duration is
    // 625 plus randRange(0, 751). The entity always goes to layer 5, whatever layerNo is.
    int[] data = { x << 8, y << 8, imageIndex, animation, mode, x << 8, y << 8, toX << 8, toY << 8, GameData.randRange(25, GameData.mapW - 25) << 8, GameData.randRange(25, GameData.mapH - 25) << 8, 625 + GameData.randRange(0, 751) };

    return createEntity(4, 5, data);
  }

  static void spawnParticles(int count, int x, int y, int spreadX, int spreadY)
  {
    for (int i = 0; i < count; i++) {
      // Each particle gets lifetime 750 plus randRange(0, 501), a fade window of 200 plus
      // randRange(0, 201), and velocities of randRange(-100, 100) shifted left 8. The spread
      // arguments are not read.
      int[] data = { x << 8, y << 8, 750 + GameData.randRange(0, 501), 200 + GameData.randRange(0, 201), GameData.randRange(-100, 100), GameData.randRange(-100, 100), 0 };

      createEntity(5, 5, data);
    }
  }

  static int letterValue(char c) {
    // Only letters from 'A' up to the table length have a value; any other char gives -1 and the
    // caller draws no value.
    int i = c - 'A';
    if ((i < 0) || (i >= letterValues.length)) {
      return -1;
    }
    // For example, 'C' gives index 2, whose value is 10.
    return letterValues[i];
  }

  final void setParam(int value) {
    // Sets the key that keyToAnimation and showKeyFrame read.
    values[4] = value;
  }

  private void drawFrame(int x, int y, char letter, int key, int variant, boolean useMainSheet, int progress, boolean raised, boolean tinted) {
    int animation = -1;
    int frame = -1;

    if (primaryFrame != null) {
      animation = primaryFrame.frame;
      if (animation >= 0) {
        frame = primaryFrame.image.resolveFrame(animation, 0);
      }
    }

    // A plain frame from sheet 2 or 3 is drawn unless the primary is playing animation 13 or the
    // secondary is showing. In those cases the animated primary sprite is presented instead.
    if ((!hasVisibleFrame(primaryFrame, secondaryFrame)) && (frame >= 0)) {
      if (raised)
        Sprite.drawSprite(GameData.images[(useMainSheet ? 2 : 3)], frame, x, y, tinted);
      else
        GameData.images[(useMainSheet ? 2 : 3)].draw(GameData.graphics, frame, x, y, 0);
    }
    else {
      primaryFrame.x = x;
      primaryFrame.y = y;

      primaryFrame.present();
    }

    // The letter and its value are drawn except while animation 13 plays, or in state 3 once the
    // effect has run past its length.
    boolean showLetter = primaryFrame.frame != 13;

    if (state == 3) {
      int effectEnd = GameData.effectLength(secondaryFrame, 0);

      if ((secondaryFrame == null) || (secondaryFrame.length <= effectEnd))
        showLetter = false;
    }

    if (showLetter) {
      // The value sits to the upper right of the letter, at half the offset on the second sheet.
      // It is drawn only on the main sheet, with digit frame 45.
      int valueOffsetX = useMainSheet ? 16 : 8;
      int valueOffsetY = useMainSheet ? -12 : -6;

      drawCharEx(x, y + 1, letter, key, variant, useMainSheet, raised, tinted);

      boolean halved = values[5] == 1;

      int valueY = y + valueOffsetY;

      int valueX = x + valueOffsetX;

      int value = letterValue(letter);

      int sheetIndex = useMainSheet ? 0 : 1;

      int digitFrame = sheetIndex == 0 ? 45 : sheetIndex == 1 ? 45 : -1;

      if (value > -1) {
        if (halved) {
          // values[5] is set to 1 only for the '*' letter at creation, which halves its value.
          value /= 2;
        }
        if (useMainSheet) {
          GameData.images[sheetIndex].setMode(0);

          GameData.drawNumber(value, valueX, valueY, sheetIndex, 0, digitFrame, 24, raised, tinted);
        }
      }
    }

    // The secondary effect is drawn last, over the letter.
    if ((secondaryFrame != null) && (secondaryFrame.frame > -1)) {
      secondaryFrame.x = x;
      secondaryFrame.y = y;

      secondaryFrame.present();
    }
  }

  final boolean hasFrame() {
    return hasVisibleFrame(primaryFrame, secondaryFrame);
  }

  /**
   * True when the primary plays animation 13 or the secondary has any frame.
   */
  private static boolean hasVisibleFrame(Sprite primary, Sprite secondary) {
    boolean primaryShown = false;
    boolean secondaryShown = false;
    if ((primary != null) && (primary.frame == 13)) {
      primaryShown = true;
    }
    if ((secondary != null) && (secondary.frame > -1)) {
      secondaryShown = true;
    }
    return (primaryShown) || (secondaryShown);
  }

  final int getFrameIndex() {
    if ((primaryFrame != null) && (primaryFrame.frame >= 0)) {
      return primaryFrame.image.resolveFrame(primaryFrame.frame, 0);
    }
    return -1;
  }

  static void drawCharAt(int x, int y, char letter, int style, int variant, boolean useMainSheet) {
    drawCharEx(x, y, letter, style, variant, useMainSheet, false, false);
  }

  static void drawCharEx(int x, int y, char letter, int style, int variant, boolean useMainSheet, boolean raised, boolean tinted)
  {
    // Variants 0 to 4 select sheet 0 for the main sheet and sheet 1 otherwise; any other variant
    // gives -1 and nothing is drawn.
    int sheet = useMainSheet ? variant == 0 ? 0 : variant == 1 ? 0 : variant == 2 ? 0 : variant == 3 ? 0 : variant == 4 ? 0 : -1 : variant == 0 ? 1 : variant == 1 ? 1 : variant == 2 ? 1 : variant == 3 ? 1 : variant == 4 ? 1 : -1;

    // '*' uses frame 55; a char below 'A' gives a negative frame and is skipped.
    int frame = letter == '*' ? 55 : letter - 'A';

    if ((sheet >= 0) && (frame >= 0)) {
      // Style 4 flips the glyph; on the second sheet, a flipped glyph is raised by 1.
      int flip = style == 4 ? 1 : 0;

      int dy = 0;

      if ((!useMainSheet) && (flip == 1)) {
        dy = -1;
      }

      GameData.images[sheet].setFlip(flip);

      if (raised)
        Sprite.drawSprite(GameData.images[sheet], frame, x, y + dy, tinted);
      else
        GameData.images[sheet].draw(GameData.graphics, frame, x, y + dy, 0);
    }
  }

  /**
   * Maps a single key bit to an animation. Key 2048 depends on GameData.baseLayer, and any
   * unlisted key gives -1.
   */
  private static int keyToAnimation(int key) {
    switch (key) {
    case 0:
    case 2:
      return 0;
    case 8:
      return 7;
    case 16:
      return 8;
    case 32:
      return 2;
    case 64:
      return 3;
    case 128:
      return 4;
    case 256:
      return 5;
    case 512:
      return 9;
    case 1024:
      return 6;
    case 2048:
      return 16 + GameData.baseLayer;
    case 16384:
      return 14;
    case 131072:
      return 15;
    }return -1;
  }

  final void showKeyFrame(boolean useMainSheet) {
    // A positive key picks its animation from sheet 2 or 3; otherwise the primary is set to
    // animation -1.
    if (values[4] > 0) {
      int sheet = useMainSheet ? 2 : 3;

      int animation = keyToAnimation(values[4]);

      applyFrame(GameData.images[sheet], animation, -1);
      return;
    }
    setFrameAt(-1, -1);
  }

  private void setIdleFrame() {
    // The frame is checked first so that the idle animation is not restarted on every update.
    if (primaryFrame.frame != 1)
      setFrameAt(1, -1);
  }

  final void removeOverlay() {
    // Both links between the cell and the entity are cleared, and the key is reset. The cell is
    // redrawn only while not paused.
    if (overlay != null) {
      GameData.detachOverlay(overlay, false);

      int cellX = overlay.x;
      int cellY = overlay.y;

      overlay.occupant = null;
      overlay = null;
      values[4] = 0;

      if (!GameData.paused) {
        GameData.setCell(cellX, cellY);
        GameData.refresh();
      }
    }
  }

  // builds an entity of the given kind and inserts it sorted into its layer
  private static Entity createEntity(int kind, int layerNo, int[] data) {
    Entity entity = new Entity();

    // serialCounter is never reset here, so serials keep increasing across clearAll.
    entity.serial = (serialCounter++);

    entity.kind = kind;
    entity.posX = data[0];
    entity.posY = data[1];

    switch (entity.kind) {
    case 0:
      entity.state = -1;
      entity.values = new int[7];
      entity.values[0] = data[2];
      entity.values[1] = data[3];
      entity.values[2] = data[4];

      // The '*' letter also sets values[3] and values[5].
      if (entity.values[2] == '*') {
        entity.values[3] = 1;
        entity.values[5] = 1;
      }
      else {
        entity.values[3] = 0;
        entity.values[5] = 0;
      }

      entity.values[4] = data[5];
      // -1 selects the no-progress path in paint.
      entity.values[6] = -1;

      entity.primaryFrame = new Sprite(GameData.images[2], 0, 0);

      int keyAnimation;
      if ((keyAnimation = keyToAnimation(entity.values[4])) > -1) {
        entity.primaryFrame.play(keyAnimation, -1);
      }

      entity.secondaryFrame = new Sprite(GameData.images[10], 0, 0);

      break;
    case 1:
      entity.state = -1;
      entity.values = new int[11];
      entity.values[0] = data[2];
      entity.values[1] = data[3];
      entity.values[2] = data[4];
      entity.values[3] = data[5];
      entity.values[4] = data[6];
      entity.values[5] = data[7];
      entity.values[6] = data[8];
      entity.values[7] = data[9];
      entity.values[8] = data[10];
      entity.values[9] = data[11];
      entity.values[10] = data[12];

      break;
    case 2:
      entity.state = 0;
      entity.group = data[7];
      entity.param = data[4];
      entity.values = new int[1];
      entity.values[0] = 255;

      // Flag 2 makes the position relative to GameData.offsetX and offsetY.
      if (GameData.isEnabled(data[6])) {
        entity.addFlags(2);
      }

      entity.primaryFrame = new Sprite(GameData.images[data[2]], 0, 0);

      entity.primaryFrame.play(data[3], data[5]);

      break;
    case 3:
      entity.state = 0;
      entity.group = data[12];
      entity.param = data[3];

      entity.targetX = data[8];
      entity.targetY = data[9];

      entity.values = new int[17];
      entity.values[0] = data[2];
      entity.values[1] = data[4];
      entity.values[2] = data[5];
      entity.values[3] = data[6];
      entity.values[7] = data[7];
      entity.values[8] = data[7];
      entity.values[9] = entity.posX;
      entity.values[10] = entity.posY;
      entity.values[11] = 0;
      entity.values[12] = 0;
      // One third of the duration, when update fires the burst and sound once.
      entity.values[13] = (entity.values[7] / 3);
      entity.values[14] = data[10];
      entity.values[15] = data[13];
      entity.values[16] = data[14];

      if (GameData.isEnabled(data[11])) {
        entity.addFlags(2);
      }

      break;
    case 4:
      entity.values = new int[8];

      // values[0..5] hold start, end and middle points; values[6] and values[7] both start at the
      // duration.
      entity.values[0] = data[5];
      entity.values[1] = data[6];
      entity.values[2] = data[7];
      entity.values[3] = data[8];
      entity.values[4] = data[9];
      entity.values[5] = data[10];
      entity.values[6] = data[11];
      entity.values[7] = data[11];

      entity.param = data[4];

      int animation = data[3];

      entity.primaryFrame = new Sprite(GameData.images[data[2]], entity.posX, entity.posY);

      entity.primaryFrame.play(animation, -1);
      entity.primaryFrame.reset();

      entity.setState(0);

      break;
    case 5:
      entity.velX = (data[4] << 8);
      entity.velY = (data[5] << 8);

      entity.values = new int[3];
      entity.values[0] = data[2];
      entity.values[1] = data[3];
      entity.values[2] = 255;

      entity.param = data[6];

      entity.primaryFrame = new Sprite(GameData.images[10], entity.posX, entity.posY);

      entity.primaryFrame.play(39, -1);
      entity.primaryFrame.reset();

      break;
    default:
      // An unknown kind becomes -1, which update unlinks on its first call.
      entity.kind = -1;
    }

    entity.layer = layerNo;
    entity.sortKey = entity.computeSortKey();

    Entity before = null;
    Entity after = layerHeads[layerNo];

    // The new entity goes after every entry whose key is less than or equal to its own, so equal
    // keys keep creation order. For example, with keys 5, 7, 7, 9, a new 7 goes between the second
    // 7 and the 9.
    while ((after != null) && (entity.sortKey >= after.computeSortKey())) {
      before = after;
      after = after.next;
    }

    entity.prev = before;
    entity.next = after;

    // Inserting at the front replaces the layer head.
    if (before == null)
      layerHeads[layerNo] = entity;
    else {
      before.next = entity;
    }

    if (after != null) {
      after.prev = entity;
    }

    return entity;
  }
}
