function platformName() {
	return "android";
}
