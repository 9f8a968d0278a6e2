/**
 * Main program body
 */

int main(void)
{
	/* Loop forever */
	for (;;)
	{
	}
}
