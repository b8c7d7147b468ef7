package app.carplay.discovery

/** Outcome of [WifiJoiner.acquireNetwork]: [Joined], [JoinPending] or [JoinRejected]. */
internal sealed interface ArtworkChunk

/** The join may still come: permissions, network properties or the system's answer are pending. */
internal object JoinPending : ArtworkChunk

/** The credentials cannot make a request; the existing connection is kept. */
internal object JoinRejected : ArtworkChunk
