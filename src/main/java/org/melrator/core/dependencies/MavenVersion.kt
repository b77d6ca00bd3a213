package org.melrator.core.dependencies

import java.math.BigInteger

/**
 * Represents and compares Maven version strings and ranges.
 *
 * This class handles both individual versions (e.g., "1.2.3") and version ranges (e.g., "[1.0, 2.0)").
 *
 * @property raw The original, unparsed version string.
 */
class MavenVersion(val raw: String) : Comparable<MavenVersion> {
    /** True if this version represents a range of versions. */
    var isRange: Boolean = false

    /** The lower bound of a range, or the single version of an exact range such as "[1.0]". */
    var lowerBound: MavenVersion? = null

    /** The upper bound of a range. */
    var upperBound: MavenVersion? = null

    /** True if the lower bound of a range is inclusive (`[`). */
    var lowerInclusive: Boolean = false

    /** True if the upper bound of a range is inclusive (`]`). */
    var upperInclusive: Boolean = false

    /** True if this version string ends with "-SNAPSHOT". */
    val isSnapshot: Boolean = raw.endsWith("-SNAPSHOT", ignoreCase = true)

    /**
     * Dynamic versions ending in '+' are rejected before any parsing, so "1.+" and "[1.0,+" both
     * throw instead of becoming a range or a version.
     */
    init {
        val trimmed = raw.trim()
        if (trimmed.endsWith("+")) {
            throw IllegalArgumentException("Dynamic '+' versions are not permitted: $raw")
        }

        // A string counts as a range only if it both starts and ends with a bracket; "[1.0" alone
        // is tokenized as a plain version.
        val startsWithBracket = trimmed.startsWith("[") || trimmed.startsWith("(") || trimmed.startsWith("]")
        val endsWithBracket = trimmed.endsWith("]") || trimmed.endsWith(")") || trimmed.endsWith("[")

        if (startsWithBracket && endsWithBracket) {
            isRange = true
            parseRange(trimmed)
        }
    }

    /**
     * Ranges have no tokens of their own; their comparisons go through the bounds, so the list is
     * left empty and only built on first use.
     */
    private val tokens: List<Any> by lazy {
        if (isRange) emptyList() else tokenize(raw)
    }

    private fun tokenize(version: String): List<Any> {
        val result = mutableListOf<Any>()
        val input = version.trim()
        var i = 0
        while (i < input.length) {
            val char = input[i]
            when {
                // Separators
                char == '.' || char == '-' || char == '_' || char == '+' -> {
                    i++
                    continue
                }

                // Numeric token
                char.isDigit() -> {
                    val start = i
                    // The separator check is redundant once isDigit holds; the loop stops at the
                    // first non-digit, so "10a" yields 10 then "a".
                    while (i < input.length && input[i].isDigit() && !".-_+".contains(input[i])) {
                        i++
                    }
                    val token = input.substring(start, i)
                    try {
                        // Use BigInteger to handle arbitrarily large version numbers
                        result.add(BigInteger(token))
                    } catch (e: Exception) {
                        // As a fallback, treat it as a string and apply mapQualifier.
                        val lowerToken = token.lowercase()
                        // Only reached if BigInteger rejects a digit run, which isDigit's Unicode
                        // digits can cause; the token is then kept as a qualifier.
                        val qualifierValue = mapQualifier(lowerToken)
                        // Unknown qualifiers keep their original case; known ones are normalized to lowercase.
                        val valueToAdd = if (qualifierValue == 1) {
                            token // Unknown qualifier, preserve original case for comparison
                        } else {
                            if (lowerToken == "cr") "rc" else lowerToken
                        }
                        result.add(valueToAdd)
                    }
                }

                // String (qualifier) token: every non-digit, non-separator character
                else -> {
                    val start = i
                    while (i < input.length && !input[i].isDigit() && !".-_+".contains(input[i])) {
                        i++
                    }
                    val token = input.substring(start, i).lowercase()

                    // Normalize known qualifiers to a canonical lowercase version,
                    // but preserve original case for non-qualifier strings for string comparison.
                    val qualifierValue = mapQualifier(token)
                    // Unknown words keep their case because the alphabetical tie-break below
                    // compares the stored strings case-sensitively, while known ones are folded,
                    // with "cr" stored as "rc".
                    val valueToAdd = if (qualifierValue == 1) {
                        input.substring(start, i) // Keep original case for unknown qualifiers
                    } else {
                        if (token == "cr") "rc" else token
                    }
                    result.add(valueToAdd)
                }
            }
        }
        return result
    }

    private fun parseRange(rangeStr: String) {
        lowerInclusive = rangeStr.startsWith("[")
        upperInclusive = rangeStr.endsWith("]")
        // Strips one character from each end, so "[1.0,2.0)" gives "1.0,2.0"; a string of one
        // bracket character would fail here.
        val content = rangeStr.substring(1, rangeStr.length - 1)
        val parts = content.split(",")

        // A single value is an exact pin, so both bounds are set and forced inclusive whatever
        // brackets surrounded it, e.g. "(1.0)" still matches 1.0.
        if (parts.size == 1) { // [1.0]
            val version = MavenVersion(parts[0].trim())
            if (version.isRange) throw IllegalArgumentException("Bound cannot be a range: ${parts[0]}")
            lowerBound = version
            upperBound = version
            lowerInclusive = true
            upperInclusive = true
        } else if (parts.size == 2) { // [1.0, 2.0)
            val lower = parts[0].trim()
            val upper = parts[1].trim()

            // An empty side leaves that bound null, which contains and compareTo treat as
            // unbounded, as in "[1.0,)".
            if (lower.isNotEmpty()) {
                val v = MavenVersion(lower)
                if (v.isRange) throw IllegalArgumentException("Bound cannot be a range: $lower")
                lowerBound = v
            }
            if (upper.isNotEmpty()) {
                val v = MavenVersion(upper)
                if (v.isRange) throw IllegalArgumentException("Bound cannot be a range: $upper")
                upperBound = v
            }
        } else {
            // Three or more comma-separated parts, such as Maven's union ranges "[1,2),[3,4)", are
            // rejected.
            throw IllegalArgumentException("Invalid version range: $rangeStr")
        }
    }

    /**
     * Checks if a given version falls within this version range.
     * If this is not a range, it checks that the given version is at least this version.
     *
     * @param version The version to check against this version or range.
     * @return True if the version is in the range (or not lower than this version if not a range).
     */
    fun contains(version: MavenVersion): Boolean {
        // A plain version acts as a minimum: "1.0" contains "1.5" and "1.0" but not "0.9".
        if (!isRange) {
            return version.compareTo(this) >= 0
        }

        lowerBound?.let {
            val comparison = version.compareTo(it)
            if (comparison < 0) return false
            if (comparison == 0 && !lowerInclusive) return false
        }

        upperBound?.let {
            val comparison = version.compareTo(it)
            if (comparison > 0) return false
            if (comparison == 0 && !upperInclusive) return false
        }

        return true
    }

    /**
     * Compares this version with another.
     * If `this` is a non-range version and `other` is a range, the result is the negation of
     * comparing the range against this version.
     *
     * @param other The other version to compare against.
     * @return A negative integer, zero, or a positive integer as this version is less than, equal
     *         to, or greater than the specified version. For a range, it compares its lower bounds.
     */
    override fun compareTo(other: MavenVersion): Int {
        // Identical raw strings short-circuit to 0 before any range or token logic.
        if (this.raw == other.raw) return 0

        // Case 1: this is a range, other is not.
        // The range is ordered by its lower bound; a range without one sorts first.
        if (this.isRange && !other.isRange) {
            // With lower bound 1.0, the range "[1.0,2.0)" sorts after version "1.0" because the
            // tie is turned into 1.
            val comparison = this.lowerBound?.let { it.compareTo(other) } ?: -1 // Default to -1 if no lower bound
            // A tie with the lower bound places the range after the version.
            return if (comparison == 0) 1 else comparison
        }

        // Case 2: other is a range, this is not.
        // Reverse the comparison of Case 1.
        if (!this.isRange && other.isRange) {
            // Negating Case 1 keeps the order antisymmetric between a range and a version.
            return -other.compareTo(this)
        }

        // Case 3: Both are ranges or both are not. Compare bounds.
        if (this.isRange) { // && other.isRange
            val thisLower = this.lowerBound
            val otherLower = other.lowerBound
            val lowerCompare = when {
                thisLower == null && otherLower == null -> 0
                thisLower == null -> -1
                otherLower == null -> 1
                else -> thisLower.compareTo(otherLower)
            }
            if (lowerCompare != 0) return lowerCompare

            val thisUpper = this.upperBound
            val otherUpper = other.upperBound
            return when {
                thisUpper == null && otherUpper == null -> 0
                thisUpper == null -> 1 // an open upper bound sorts last
                otherUpper == null -> -1
                else -> thisUpper.compareTo(otherUpper)
            }
        }

        // Case 4: Both are simple versions. Compare token by token.
        val comparing1 = this.tokens
        val comparing2 = other.tokens
        val maxLength = maxOf(comparing1.size, comparing2.size)

        for (i in 0 until maxLength) {
            val v1 = comparing1.getOrNull(i)
            val v2 = comparing2.getOrNull(i)

            // Equal tokens, including equal BigIntegers, skip ahead; at the end of both lists both
            // are null and also match.
            if (v1 == v2) continue

            // A missing token sorts below a number and the post-release "sp", and above any
            // other qualifier
            if (v1 == null) { // v2 is not null
                // A missing token is lower than a number or "sp" but higher than another
                // qualifier, so "1" < "1.1", "1" < "1-sp" and "1" > "1-rc".
                return if (v2 is BigInteger || v2.toString().equals("sp", ignoreCase = true)) -1 else 1
            }
            if (v2 == null) { // v1 is not null
                return if (v1 is BigInteger || v1.toString().equals("sp", ignoreCase = true)) 1 else -1
            }

            // Both tokens are non-null here
            when {
                v1 is BigInteger && v2 is BigInteger -> {
                    val comparison = v1.compareTo(v2)
                    if (comparison != 0) return comparison
                }

                v1 is String && v2 is String -> {
                    val v1Lower = v1.lowercase()
                    val v2Lower = v2.lowercase()
                    val q1 = mapQualifier(v1Lower)
                    val q2 = mapQualifier(v2Lower)

                    // Qualifier ranks are dev 0, unknown 1, rc/cr 2, snapshot 3, final 4, ga 5,
                    // release 6, sp 7, so "1-rc" < "1-final" < "1-sp".
                    if (q1 != q2) return q1.compareTo(q2)

                    // If both are unknown qualifiers, compare them alphabetically.
                    if (q1 == 1) { // Both are unknown strings
                        // Case-sensitive order puts uppercase first, so "1-Beta" < "1-alpha".
                        val alphaComparison = v1.compareTo(v2) // Compare original strings for case sensitivity
                        if (alphaComparison != 0) return alphaComparison
                    }
                }

                else -> {
                    // A number against a qualifier: the number sorts higher.
                    return if (v1 is BigInteger) 1 else -1
                }

            }
        }

        return 0
    }

    private fun mapQualifier(q: String): Int {
        return when (q) {
            "cr" -> 2
            "ga" -> 5
            "rc" -> 2
            "sp" -> 7
            "dev" -> 0
            "final" -> 4
            "snapshot" -> 3
            "release" -> 6
            else -> 1 // other qualifiers, compared alphabetically
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MavenVersion) return false
        // For ranges, we must compare the bounds and their inclusivity.
        // For non-ranges, compareTo is sufficient.
        return if (isRange != other.isRange) {
            false
        } else if (isRange) {
            lowerBound == other.lowerBound &&
                    upperBound == other.upperBound &&
                    lowerInclusive == other.lowerInclusive &&
                    upperInclusive == other.upperInclusive
        } else {
            // Plain versions are equal when they compare equal, so "1.0" equals "1-0" because
            // separators are dropped; "1.0" and "1" differ, since the trailing 0 is a numeric
            // token that outranks a missing one.
            compareTo(other) == 0
        }
    }

    override fun hashCode(): Int {
        return if (isRange) {
            var result = lowerBound?.hashCode() ?: 0
            result = 31 * result + (upperBound?.hashCode() ?: 0)
            result = 31 * result + lowerInclusive.hashCode()
            result = 31 * result + upperInclusive.hashCode()
            result
        } else {
            // Hashing the token list matches compareTo-based equality for plain versions, because
            // equal comparison requires identical tokens apart from qualifier case.
            tokens.hashCode()
        }
    }

    override fun toString(): String {
        return raw
    }
}
