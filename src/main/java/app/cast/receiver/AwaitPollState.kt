/*
 * Extension that adds nothing and only calls the activity's pollState.
 */
package app.cast.receiver

internal suspend fun ReceiverActivity.awaitPollState() {
    pollState()
}
