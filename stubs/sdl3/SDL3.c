/* Stand-in for SDL3's C API (the engine, not part of this project): it keeps the hints and each
   attached virtual joystick's buttons, axes and hats, and prints each change to stderr. */
#include <SDL3/SDL.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_HINTS 32
#define MAX_JOYSTICKS 8

static struct
{
    char *name;
    char *value;
} hints[MAX_HINTS];

struct SDL_Joystick
{
    SDL_JoystickID id;
    int naxes, nbuttons, nhats;
    Sint16 *axes;
    bool *buttons;
    Uint8 *hats;
};

static SDL_Joystick joysticks[MAX_JOYSTICKS];
static int njoysticks;

bool SDL_SetHint(const char *name, const char *value)
{
    int i = 0;

    while (i < MAX_HINTS && hints[i].name && strcmp(hints[i].name, name) != 0)
        i++;
    if (i == MAX_HINTS)
        return false;
    if (!hints[i].name)
        hints[i].name = strdup(name);
    free(hints[i].value);
    hints[i].value = strdup(value);
    fprintf(stderr, "SDL: hint %s=%s\n", name, value);
    return true;
}

SDL_JoystickID SDL_AttachVirtualJoystick(const SDL_VirtualJoystickDesc *desc)
{
    SDL_Joystick *joystick;

    if (njoysticks == MAX_JOYSTICKS)
        return 0;
    joystick = &joysticks[njoysticks++];
    joystick->id = njoysticks;
    joystick->naxes = desc->naxes;
    joystick->nbuttons = desc->nbuttons;
    joystick->nhats = desc->nhats;
    joystick->axes = calloc(desc->naxes, sizeof *joystick->axes);
    joystick->buttons = calloc(desc->nbuttons, sizeof *joystick->buttons);
    joystick->hats = calloc(desc->nhats, sizeof *joystick->hats);
    fprintf(stderr, "SDL: virtual joystick %u attached (type %d): %d axes, %d buttons, %d hats\n",
        joystick->id, desc->type, desc->naxes, desc->nbuttons, desc->nhats);
    return joystick->id;
}

SDL_Joystick *SDL_OpenJoystick(SDL_JoystickID instance_id)
{
    if (instance_id == 0 || instance_id > (SDL_JoystickID)njoysticks)
        return NULL;
    fprintf(stderr, "SDL: joystick %u opened\n", instance_id);
    return &joysticks[instance_id - 1];
}

bool SDL_SetJoystickVirtualAxis(SDL_Joystick *joystick, int axis, Sint16 value)
{
    if (!joystick || axis < 0 || axis >= joystick->naxes)
        return false;
    joystick->axes[axis] = value;
    fprintf(stderr, "SDL: joystick %u axis %d = %d\n", joystick->id, axis, value);
    return true;
}

bool SDL_SetJoystickVirtualButton(SDL_Joystick *joystick, int button, bool down)
{
    if (!joystick || button < 0 || button >= joystick->nbuttons)
        return false;
    joystick->buttons[button] = down;
    fprintf(stderr, "SDL: joystick %u button %d %s\n", joystick->id, button, down ? "down" : "up");
    return true;
}

bool SDL_SetJoystickVirtualHat(SDL_Joystick *joystick, int hat, Uint8 value)
{
    if (!joystick || hat < 0 || hat >= joystick->nhats)
        return false;
    joystick->hats[hat] = value;
    fprintf(stderr, "SDL: joystick %u hat %d = 0x%02x\n", joystick->id, hat, value);
    return true;
}
