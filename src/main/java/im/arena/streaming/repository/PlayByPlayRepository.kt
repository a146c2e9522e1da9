/*
 * Declares an empty class with no members, marked to survive code shrinking.
 */
package im.arena.streaming.repository

import androidx.annotation.Keep

@Keep
class PlayByPlayRepository
