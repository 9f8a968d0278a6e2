/**
 * The heap for newlib's malloc: _sbrk grows it from the end of .bss (_end)
 * up to the stack, whose reserved size (_Min_Stack_Size) below _estack it leaves free.
 * All three symbols come from the linker script.
 */
#include <errno.h>
#include <stddef.h>
#include <stdint.h>

extern uint8_t _end;
extern uint8_t _estack;
extern uint32_t _Min_Stack_Size;

static uint8_t *__sbrk_heap_end = NULL;

void *_sbrk(ptrdiff_t incr)
{
	const uint8_t *max_heap = (uint8_t *)((uint32_t)&_estack - (uint32_t)&_Min_Stack_Size);
	uint8_t *prev_heap_end;

	if (__sbrk_heap_end == NULL)
	{
		__sbrk_heap_end = &_end;
	}
	if (__sbrk_heap_end + incr > max_heap)
	{
		errno = ENOMEM;
		return (void *)-1;
	}
	prev_heap_end = __sbrk_heap_end;
	__sbrk_heap_end += incr;
	return (void *)prev_heap_end;
}
