/*
 * Holds a watched story's nullable id, title, author and image URI; toString joins them with
 * commas, printing null for unset fields.
 */
package zennetro.myscarystory.utils

class WatchedStoryModel(
        var storyId: String? = null,
        var storyTitle: String? = null,
        var storyAuthor: String? = null,
        var imageUri: String? = null
) {
    override fun toString(): String = "$storyId, $storyTitle, $storyAuthor, $imageUri"
}
