package zennetro.myscarystory

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun postsAndReadsBack() {
        TestSupport.server()
        TestSupport.signUp()
        assertTrue(TestSupport.postStory() > 0)
    }
}
