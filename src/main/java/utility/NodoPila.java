package utility;

class NodoPila 
{
	Errors[] info;
	NodoPila next;
	//conterrà la semantica dell'ultimo elemento inserito		
	NodoPila previous;
}
