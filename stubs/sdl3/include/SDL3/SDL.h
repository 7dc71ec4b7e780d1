/* Stand-in for SDL3's C API (the engine, not part of this project): only what libspexinput
   uses, declared as SDL3 declares it. stubs/sdl3/SDL3.c implements it. */
#ifndef SDL_h_
#define SDL_h_

#include <stdbool.h>
#include <stdint.h>
#include <string.h>

typedef uint8_t Uint8;
typedef int16_t Sint16;
typedef uint16_t Uint16;
typedef uint32_t Uint32;

#define SDL_HINT_AUDIO_DRIVER "SDL_AUDIO_DRIVER"
#define SDL_HINT_RENDER_DRIVER "SDL_RENDER_DRIVER"

extern bool SDL_SetHint(const char *name, const char *value);

typedef Uint32 SDL_JoystickID;
typedef struct SDL_Joystick SDL_Joystick;

typedef enum SDL_JoystickType
{
    SDL_JOYSTICK_TYPE_UNKNOWN,
    SDL_JOYSTICK_TYPE_GAMEPAD
} SDL_JoystickType;

#define SDL_GAMEPAD_AXIS_COUNT 6
#define SDL_GAMEPAD_BUTTON_COUNT 26

/* The leading fields of SDL3's description; the touchpad, sensor and callback ones are left out. */
typedef struct SDL_VirtualJoystickDesc
{
    Uint32 version;
    Uint16 type;
    Uint16 padding;
    Uint16 vendor_id;
    Uint16 product_id;
    Uint16 naxes;
    Uint16 nbuttons;
    Uint16 nballs;
    Uint16 nhats;
    Uint16 ntouchpads;
    Uint16 nsensors;
    Uint16 padding2[2];
    Uint32 button_mask;
    Uint32 axis_mask;
    const char *name;
} SDL_VirtualJoystickDesc;

#define SDL_INIT_INTERFACE(iface) \
    do { \
        memset((iface), 0, sizeof(*(iface))); \
        (iface)->version = sizeof(*(iface)); \
    } while (0)

extern SDL_JoystickID SDL_AttachVirtualJoystick(const SDL_VirtualJoystickDesc *desc);
extern SDL_Joystick *SDL_OpenJoystick(SDL_JoystickID instance_id);
extern bool SDL_SetJoystickVirtualAxis(SDL_Joystick *joystick, int axis, Sint16 value);
extern bool SDL_SetJoystickVirtualButton(SDL_Joystick *joystick, int button, bool down);
extern bool SDL_SetJoystickVirtualHat(SDL_Joystick *joystick, int hat, Uint8 value);

#endif
