function getGreeting() {
	return { greeting: "Hello" };
}
