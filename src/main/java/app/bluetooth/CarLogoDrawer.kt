/*
 * Maps the canvas onto a 64-unit grid and draws one of three brand marks into it with a single
 * diagonal gradient; any other brand string draws nothing. The gradient is built once per call
 * from one of two three-colour sets, and every shape in the chosen branch shares it. The value
 * read into previousSize is handed back to A.k_2.r in the finally block, so that step runs even
 * when a shape call throws.
 */
package app.bluetooth

import android.graphics.Path

/**
 * Draws a car brand mark on a 64×64 grid scaled to the canvas size.
 */
class CarLogoDrawer(
    val brand: String,
    val darkMode: Boolean,
    val outlined: Boolean
) : S1.c_2 {

    override fun invoke(value: Any?): Any {
        val j = brand
        val body = value as d0.d_2

        // Only the light, non-outlined case takes the first colour set; dark mode or outlined mode
        // takes the second.
        val grads = if (!darkMode && !outlined) listOf(
            b0.s_2(b0.J_2.d(4280694600L)),
            b0.s_2(b0.J_2.d(4286287261L)),
            b0.s_2(b0.J_2.d(4281550940L))
        ) else listOf(
            b0.s_2(b0.J_2.d(4294572796L)),
            b0.s_2(b0.J_2.d(4287535785L)),
            b0.s_2(b0.J_2.d(4293323762L))
        )
        val end = M0.n_2.h(64.0f, 64.0f)
        // The gradient runs from the origin to (64,64), the far corner of the grid, so it spans
        // the whole mark.
        val b_ = b0.B_2(grads, 0L, end, 0)

        val drawContext = body.d0()
        val previousSize = drawContext.i()
        drawContext.d().f()
        try {
            (drawContext.a as B.X_2).C(a0.f_2.d(body.c()) / 64.0f, a0.f_2.b(body.c()) / 64.0f, 0L)

            when (j) {
                "Audi" -> {
                    // Ring centres sit on y = 32, each 13 units from the next.
                    for (x in listOf(12.5f, 25.5f, 38.5f, 51.5f)) {
                        // Each ring is drawn twice, first in a fixed colour with 4.0 passed to
                        // d0.h_2, then with the gradient and 2.6 on top.
                        d0.d_2.Q(
                            body, b0.J_2.d(4279771953L), 10.4f, M0.n_2.h(x, 32.0f),
                            d0.h_2(4.0f, 0.0f, 0, 0, 30), 104
                        )
                        d0.d_2.U(
                            body,
                            b_,
                            10.4f,
                            M0.n_2.h(x, 32.0f),
                            d0.h_2(2.6f, 0.0f, 0, 0, 30),
                            104
                        )
                    }
                }

                "Volkswagen" -> {
                    d0.d_2.U(
                        body, b_, 28.0f, M0.n_2.h(32.0f, 32.0f),
                        d0.h_2(3.0f, 0.0f, 0, 0, 30), 104
                    )
                    // The V runs from (20,10) to the centre and up to (44,10); the W below dips to
                    // (23,51) and (41,51) with its middle peak at (32,36).
                    val up = b0.J_2.h().apply { a.moveTo(20.0f, 10.0f); d(32.0f, 32.0f); d(44.0f, 10.0f) }
                    val down = b0.J_2.h().apply {
                        a.moveTo(9.0f, 22.0f)
                        d(23.0f, 51.0f)
                        d(32.0f, 36.0f)
                        d(41.0f, 51.0f)
                        d(55.0f, 22.0f)
                    }
                    d0.d_2.y(body, up, b_, 0.0f, d0.h_2(3.8f, 0.0f, 1, 0, 26), 52)
                    d0.d_2.y(body, down, b_, 0.0f, d0.h_2(3.8f, 0.0f, 1, 0, 26), 52)
                }

                "Mercedes-Benz" -> {
                    d0.d_2.U(
                        body, b_, 28.0f, M0.n_2.h(32.0f, 32.0f),
                        d0.h_2(3.0f, 0.0f, 0, 0, 30), 104
                    )
                    // All three vertices lie about 27 units from the centre (32,32) and are spread
                    // evenly around it.
                    val outerVertices = listOf(
                        a0.c_2(M0.n_2.h(32.0f, 5.0f)),
                        a0.c_2(M0.n_2.h(8.6f, 45.5f)),
                        a0.c_2(M0.n_2.h(55.4f, 45.5f))
                    )
                    // Each point of the star is a thin quad from the outer vertex through the centre.
                    for (v in outerVertices) {
                        val point = v.a
                        val dx = a0.c_2.d(point) - 32.0f
                        val dy = a0.c_2.e(point) - 32.0f
                        val petal = b0.J_2.h()
                        val path: Path = petal.a
                        path.moveTo(a0.c_2.d(point), a0.c_2.e(point))
                        // The side offsets are the vertex vector turned a right angle and scaled
                        // by 0.095; for the top vertex (32,5), dx is 0 and dy is -27, so the
                        // points after it are (34.565,32), (32,35.24) and (29.435,32), just past
                        // the centre.
                        val sideX = dy * 0.095f
                        val sideY = 0.095f * dx
                        petal.d(32.0f - sideX, sideY + 32.0f)
                        petal.d(32.0f - dx * 0.12f, 32.0f - dy * 0.12f)
                        petal.d(sideX + 32.0f, 32.0f - sideY)
                        path.close()
                        d0.d_2.y(body, petal, b_, 0.0f, null, 60)
                    }
                }
            }
        } finally {
            A.k_2.r(drawContext, previousSize)
        }

        return Unit
    }
}
