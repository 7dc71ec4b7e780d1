/* libspexinput: TouchOverlay's natives. The on-screen pad is one SDL3 virtual joystick of gamepad
   type; TouchOverlay hands SDL3's gamepad button, axis and hat numbers. */
#include <jni.h>
#include <SDL3/SDL.h>

static SDL_JoystickID pad_id;
static SDL_Joystick *pad;

/* The attached pad, opened when first needed; NULL before an attach. */
static SDL_Joystick *open_pad(void)
{
    if (!pad && pad_id)
        pad = SDL_OpenJoystick(pad_id);
    return pad;
}

JNIEXPORT void JNICALL
Java_com_valnevik_vocies61_TouchOverlay_nativeSetHints(JNIEnv *env, jclass cls)
{
    SDL_SetHint(SDL_HINT_RENDER_DRIVER, "opengles2");
    SDL_SetHint(SDL_HINT_AUDIO_DRIVER, "android,dummy");
}

JNIEXPORT jboolean JNICALL
Java_com_valnevik_vocies61_TouchOverlay_nativeAttach(JNIEnv *env, jclass cls)
{
    SDL_VirtualJoystickDesc desc;

    SDL_INIT_INTERFACE(&desc);
    desc.type = SDL_JOYSTICK_TYPE_GAMEPAD;
    desc.naxes = SDL_GAMEPAD_AXIS_COUNT;
    desc.nbuttons = SDL_GAMEPAD_BUTTON_COUNT;
    desc.nhats = 1;
    desc.name = "Spex touch pad";
    pad_id = SDL_AttachVirtualJoystick(&desc);
    return pad_id != 0;
}

JNIEXPORT void JNICALL
Java_com_valnevik_vocies61_TouchOverlay_nativeButton(JNIEnv *env, jclass cls, jint button, jboolean pressed)
{
    if (open_pad())
        SDL_SetJoystickVirtualButton(pad, button, pressed);
}

JNIEXPORT void JNICALL
Java_com_valnevik_vocies61_TouchOverlay_nativeAxis(JNIEnv *env, jclass cls, jint axis, jint value)
{
    if (open_pad())
        SDL_SetJoystickVirtualAxis(pad, axis, (Sint16)value);
}

JNIEXPORT void JNICALL
Java_com_valnevik_vocies61_TouchOverlay_nativeHat(JNIEnv *env, jclass cls, jint hat)
{
    if (open_pad())
        SDL_SetJoystickVirtualHat(pad, 0, (Uint8)hat);
}
