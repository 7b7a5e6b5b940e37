/*
 * Groups authentication failure types as nested data classes, each an Exception that carries its
 * message string, so callers can throw them and catch or match on the concrete class.
 */
package com.sylatix.gateway.android.sdk

/**
 * The nested classes extend Exception directly rather than this sealed class, so they are referred
 * to by qualified name, such as AuthenticationError.Other.
 */
sealed class AuthenticationError {
    data class Other(val error: String): Exception(error)
    data class InvalidChallengeCompletionURL(val error: String): Exception(error)
    data class MissingParameter(val error: String): Exception(error)

    data class ChallengeCancelledByUser(val error: String): Exception(error)
    data class NotInitialized(val error: String): Exception(error)
    data class ChallengeTimedOut(val error: String): Exception(error)

    /**
     * As data classes, two instances of the same type are equal when their error strings match.
     */
    data class RecommendationUnknown(val error: String) : Exception(error)
    data class RecommendationDoNotProceed(val error: String) : Exception(error)
    data class RecommendationAbandonOrder(val error: String) : Exception(error)

    data class RecommendationResubmitWithAlternativePaymentDetails(val error: String) : Exception(error)
}
