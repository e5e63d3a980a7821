// Shared by every environment
function greet(name) {
	var greeting = "Hello, " + name;
	return greeting;
}
