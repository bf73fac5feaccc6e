/*
 * The two signup stages, declared in the order EMAIL then SIGNUP.
 */
package com.example.oriondating.components.authentication.viewmodels

enum class SignupStep {
    EMAIL,
    SIGNUP
}
