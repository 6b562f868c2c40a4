package app.state

/**
 * One entry of a panel's state.
 */
class Slot
