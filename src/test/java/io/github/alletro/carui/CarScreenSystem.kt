package io.github.alletro.carui

import android.app.Application
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.view.Display
import android.view.DisplayInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManagerGlobal
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The system's part for the car display that Robolectric's shadows lack: the virtual display the
 * caster made gets its one display mode (its size and the plan's rate, as Android gives every
 * virtual display), and the activity the caster asked for is started on the display its options
 * name.
 */
object CarScreenSystem {
    fun startCarHome(app: Application): ActivityController<CarHomeActivity> {
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(CarUiCaster.displayId)
        val size = Point().also { display.getRealSize(it) }
        val info = DisplayManagerGlobal.getInstance().getDisplayInfo(display.displayId)
        info.supportedModes = arrayOf(Display.Mode(info.modeId, size.x, size.y, CarUiCaster.plan.fps.toFloat()))
        ReflectionHelpers.callInstanceMethod<Unit>(
            Shadow.extract<ShadowDisplayManagerGlobal>(DisplayManagerGlobal.getInstance()), "changeDisplay",
            ClassParameter.from(Int::class.javaPrimitiveType, display.displayId), ClassParameter.from(DisplayInfo::class.java, info),
        )
        val started = shadowOf(app).nextStartedActivityForResult
        return Robolectric.buildActivity(CarHomeActivity::class.java, started.intent, started.options).setup()
    }
}

/**
 * The car's touchscreen, the tests' part of the car: a touch the head unit reports reaches the
 * native core's stand-in (stubs/alletro_core), which hands it to the TouchListener the program
 * installed, as the core does. Actions are 0/1/2/3 = down/up/move/cancel, in car-screen pixels.
 */
object CarScreenTouch {
    /** False when no session runs or the program installed no touch listener. */
    @JvmStatic
    external fun touch(action: Int, x: Int, y: Int): Boolean
}
