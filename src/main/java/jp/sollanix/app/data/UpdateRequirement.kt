/*
 * Three update levels, declared as none, optional, required; ordinals follow that order.
 */
package jp.sollanix.app.data

enum class UpdateRequirement {
    NONE,
    OPTIONAL,
    REQUIRED
}
