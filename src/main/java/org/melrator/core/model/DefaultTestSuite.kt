package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.TestSuite

/**
 * Concrete implementation of [TestSuite].
 *
 * @param name     Unique identifier for this suite
 * @param runner   Test framework, or null if none is given
 */
class DefaultTestSuite(
    override val name: String,
    override val runner: String? = null
) : TestSuite
