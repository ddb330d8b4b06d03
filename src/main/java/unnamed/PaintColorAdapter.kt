package unnamed

/** Colour dots of the doodle tool, shown in a two-row grid. */
class PaintColorAdapter : ColorAdapter()
