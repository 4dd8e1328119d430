/*
 * A FileProvider subclass that adds no behavior of its own.
 */
package zennetro.myscarystory.utils

import androidx.core.content.FileProvider

class SandboxFileProvider :
    FileProvider()
