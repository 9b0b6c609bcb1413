/*
 * Four trust levels a peer can hold, with Peer starting at UNVERIFIED.
 */
package org.draritro.chat.domain

enum class TrustState { UNVERIFIED, VERIFIED, BLOCKED, IDENTITY_CHANGED }
